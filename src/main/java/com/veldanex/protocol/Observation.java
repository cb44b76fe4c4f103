/*
 * Defines four wire messages as immutable protobuf message classes nested in one holder:
 * ObservationRequest, ObservationResponse, ReachabilityRequest and ReachabilityResponse. Each has
 * a Builder, a static PARSER and a shared DEFAULT_INSTANCE. Reading goes from a parseFrom overload
 * through PARSER to a private stream constructor, which decodes tags into fields and keeps
 * unrecognised tags in unknownFields. Writing goes through writeTo and getSerializedSize, which
 * both skip fields still at their default. Builders collect values, buildPartial copies them into
 * a fresh message, and mergeFrom folds one message into another field by field. The static
 * initialiser at the end builds the file descriptor that every getDescriptor call and every
 * reflective accessor table reads.
 */
package com.veldanex.protocol;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GoGoProtos;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder only: it owns the nested message types and the static descriptor state they share, and it
 * has no instance state of its own.
 */
public final class Observation {

    /**
     * Private and empty so the holder is never instantiated; every member that matters is static.
     */
    private Observation() {
    }

    /**
     * Empty body: this schema declares no extensions of its own to add to a caller's registry. The
     * gogoproto options it uses are registered in a private registry inside the static initialiser
     * instead.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // Widening cast so the full-registry overload reuses the lite overload and gets the same
        // (empty) behaviour.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by ObservationRequest and its Builder, so code can read fields from
     * either one without building first. For the two message fields, has… reports presence while
     * get… never returns null and falls back to the default instance, so presence must be checked
     * through has….
     */
    public interface ObservationRequestOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        long getId();

        /**
         * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
         */
        long getDeviceId();

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        boolean hasMacAddress();

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        Model.MACAddress getMacAddress();

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        Model.MACAddressOrBuilder getMacAddressOrBuilder();

        /**
         * <code>bytes payload = 4 [(.gogoproto.customname) = "Payload", (.gogoproto.nullable) = true];</code>
         */
        ByteString getPayload();

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        boolean hasTimestamp();

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        Common.Timestamp getTimestamp();

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        Common.TimestampOrBuilder getTimestampOrBuilder();

        /**
         * <code>bool local = 6 [(.gogoproto.customname) = "Local"];</code>
         */
        boolean getLocal();
    }

    /**
     * Protobuf type {@code protocol.ObservationRequest}
     */
    public static final class ObservationRequest extends
            GeneratedMessageV3 implements
            ObservationRequestOrBuilder {

        /**
         * Immutable once handed out: fields are assigned only by the constructors and by
         * Builder.buildPartial on a fresh instance. Wire field numbers 1 to 6 map to id_,
         * deviceId_, macAddress_, payload_, timestamp_ and local_. Absent message fields are held
         * as null, absent scalars as 0, false or an empty ByteString.
         */
        private static final long serialVersionUID = 0L;

        // Use ObservationRequest.newBuilder() to construct.
        private ObservationRequest(GeneratedMessageV3.Builder<?> builder) {
            // Builder path: the field values are copied in afterwards by Builder.buildPartial, not
            // here, so the object is incomplete until that method returns it.
            super(builder);
        }

        /**
         * Sets the proto3 defaults. Used for DEFAULT_INSTANCE and as the first step of the parsing
         * constructor, so every field starts at its default before any tag is read. The message
         * fields stay null, which is how hasMacAddress and hasTimestamp report absence.
         */
        private ObservationRequest() {
            id_ = 0L;
            deviceId_ = 0L;
            payload_ = ByteString.EMPTY;
            local_ = false;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            // Holds the tags that this class does not recognise, kept by the parser so that
            // writeTo emits them again and they survive a read-then-write round trip.
            return this.unknownFields;
        }

        private ObservationRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Reached only through PARSER.parsePartialFrom. Calling this() first means any field
            // absent from the input keeps its default value.
            this();
            // A null registry is rejected before any bytes are consumed from the stream.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Collects the unhandled tags. It is assigned to this.unknownFields only in the
            // finally block, so even a failed parse leaves a complete set on the unfinished
            // message.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                // One tag per iteration. The loop ends at end of input (tag 0) or when
                // parseUnknownFieldProto3 returns false.
                while (!done) {
                    // A tag packs field number and wire type as (field << 3) | type, so each case
                    // below is a precomputed tag: 8 = (1 << 3) | 0 is field 1 as a varint, and 26
                    // = (3 << 3) | 2 is field 3 as length-delimited bytes.
                    int tag = input.readTag();
                    switch (tag) {
                        // readTag returns 0 once the input is exhausted, which ends the message.
                        case 0:
                            done = true;
                            break;
                        // Catches every tag not listed below, including a known field number sent
                        // with an unexpected wire type. For example, tag 10 = (1 << 3) | 2 is kept
                        // as an unknown field rather than rejected. A false return stops the loop.
                        default: {
                            if (!parseUnknownFieldProto3(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {

                            // A uint64 read into a signed long keeps its exact bits, but values
                            // above 2^63 - 1 come back negative. For example, 2^64 - 1 reads as
                            // -1.
                            id_ = input.readUInt64();
                            break;
                        }
                        case 16: {

                            // Same unsigned-into-long rule as id_. If field 2 appears more than
                            // once, the last value wins, because each read simply overwrites.
                            deviceId_ = input.readUInt64();
                            break;
                        }
                        case 26: {
                            // When field 3 was already seen, the new bytes are merged into the
                            // earlier value instead of replacing it, so two partial occurrences
                            // combine into one address.
                            Model.MACAddress.Builder subBuilder = null;
                            if (macAddress_ != null) {
                                subBuilder = macAddress_.toBuilder();
                            }
                            // Reads the embedded message from its length-prefixed bytes using
                            // MACAddress's own parser and the same registry.
                            macAddress_ = input.readMessage(Model.MACAddress.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                // Fields set in the later occurrence override the earlier ones and
                                // the rest are kept. buildPartial assembles the result without an
                                // initialization check.
                                subBuilder.mergeFrom(macAddress_);
                                macAddress_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                        case 34: {

                            // Tag 34 = (4 << 3) | 2. The bytes are taken as they are. A
                            // zero-length payload leaves payload_ empty, which is
                            // indistinguishable from the field being absent.
                            payload_ = input.readBytes();
                            break;
                        }
                        case 42: {
                            // Tag 42 = (5 << 3) | 2. Repeated occurrences merge exactly as the MAC
                            // address does above.
                            Common.Timestamp.Builder subBuilder = null;
                            if (timestamp_ != null) {
                                subBuilder = timestamp_.toBuilder();
                            }
                            timestamp_ = input.readMessage(Common.Timestamp.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(timestamp_);
                                timestamp_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                        case 48: {

                            // Tag 48 = (6 << 3) | 0: a varint read as a boolean.
                            local_ = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches what was decoded so far, so Builder.mergeFrom(CodedInputStream) can
                // still merge those fields before it rethrows.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other I/O failures are wrapped so callers of the parser see one exception type,
                // still carrying the partial message.
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so the unfinished message handed out above has
                // its unknown fields and immutable extensions in place.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Index 0 in the file descriptor's message list. Reading it runs the holder's static
            // initialiser if that has not happened yet.
            return Observation.internal_static_protocol_ObservationRequest_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the reflective accessor table to this class and its Builder on first use. The
            // stems listed in the static initialiser (Id, DeviceId, MacAddress, Payload,
            // Timestamp, Local) must match the getter and setter names here, or the accessor
            // lookups fail.
            return Observation.internal_static_protocol_ObservationRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ObservationRequest.class, ObservationRequest.Builder.class);
        }

        /**
         * The field-number constants feed only hashCode and callers. writeTo and the parser use
         * literal numbers, so editing a constant changes hashes but not the wire format.
         */
        public static final int ID_FIELD_NUMBER = 1;
        private long id_;

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        public long getId() {
            // Raw 64 bits. Read them as unsigned, for example with Long.toUnsignedString, when
            // displaying values of 2^63 or more.
            return id_;
        }

        public static final int DEVICE_ID_FIELD_NUMBER = 2;
        private long deviceId_;

        /**
         * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
         */
        public long getDeviceId() {
            return deviceId_;
        }

        public static final int MAC_ADDRESS_FIELD_NUMBER = 3;
        private Model.MACAddress macAddress_;

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        public boolean hasMacAddress() {
            // Presence is tracked by nullness, unlike the scalars, which cannot tell 0 or false
            // apart from unset.
            return macAddress_ != null;
        }

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        public Model.MACAddress getMacAddress() {
            // Never returns null: an unset field reads as the shared default MACAddress, so only
            // hasMacAddress can tell unset apart from an empty address.
            return macAddress_ == null ? Model.MACAddress.getDefaultInstance() : macAddress_;
        }

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        public Model.MACAddressOrBuilder getMacAddressOrBuilder() {
            // A built message is its own read-only view, so this forwards to getMacAddress.
            return getMacAddress();
        }

        public static final int PAYLOAD_FIELD_NUMBER = 4;
        private ByteString payload_;

        /**
         * <code>bytes payload = 4 [(.gogoproto.customname) = "Payload", (.gogoproto.nullable) = true];</code>
         */
        public ByteString getPayload() {
            // Never null: the no-arg constructor starts it at ByteString.EMPTY, and the Builder's
            // setter rejects null.
            return payload_;
        }

        public static final int TIMESTAMP_FIELD_NUMBER = 5;
        private Common.Timestamp timestamp_;

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        public boolean hasTimestamp() {
            return timestamp_ != null;
        }

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        public Common.Timestamp getTimestamp() {
            // Same null-to-default rule as getMacAddress; use hasTimestamp to detect absence.
            return timestamp_ == null ? Common.Timestamp.getDefaultInstance() : timestamp_;
        }

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        public Common.TimestampOrBuilder getTimestampOrBuilder() {
            return getTimestamp();
        }

        public static final int LOCAL_FIELD_NUMBER = 6;
        private boolean local_;

        /**
         * <code>bool local = 6 [(.gogoproto.customname) = "Local"];</code>
         */
        public boolean getLocal() {
            return local_;
        }

        /**
         * Cache for isInitialized, where -1 means not yet computed. Nothing here ever stores 0, so
         * after the first call the answer is always true. build() therefore never fails its check
         * for this type.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Fields are written in field-number order, and only when they differ from their
            // default. A message with every field at its default therefore serialises to just its
            // unknown fields, which is often zero bytes.
            if (id_ != 0L) {
                // Written as a varint. A negative long, meaning an unsigned value of 2^63 or more,
                // takes the full 10 bytes.
                output.writeUInt64(1, id_);
            }
            if (deviceId_ != 0L) {
                output.writeUInt64(2, deviceId_);
            }
            if (macAddress_ != null) {
                // Writes the tag, the length, then the nested bytes. The length comes from the
                // nested message's own getSerializedSize.
                output.writeMessage(3, getMacAddress());
            }
            // An empty payload is skipped, so after a round trip an empty payload and no payload
            // look the same.
            if (!payload_.isEmpty()) {
                output.writeBytes(4, payload_);
            }
            if (timestamp_ != null) {
                output.writeMessage(5, getTimestamp());
            }
            // Only true is sent, because false equals the default.
            if (local_ != false) {
                output.writeBool(6, local_);
            }
            // Unknown fields always go last, after all known fields, wherever they appeared in the
            // original input.
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            // memoizedSize caches the result, with -1 meaning not yet computed. Caching works
            // because a built message never changes its fields.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // Each term counts the tag plus the value bytes. For example, id_ = 300 costs 1 tag
            // byte + 2 varint bytes = 3, local_ = true costs 1 + 1 = 2, and a 5-byte payload costs
            // 1 tag + 1 length + 5 = 7.
            if (id_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(1, id_);
            }
            if (deviceId_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(2, deviceId_);
            }
            // The message size includes its length prefix, so it depends on the nested message's
            // own memoized size.
            if (macAddress_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(3, getMacAddress());
            }
            if (!payload_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(4, payload_);
            }
            if (timestamp_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(5, getTimestamp());
            }
            if (local_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(6, local_);
            }
            // Must mirror writeTo field for field. If one of them emits or counts a field the
            // other does not, the length prefix written when this message is nested no longer
            // matches its bytes.
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity shortcut first. Any other type, including a different message class, goes
            // to the superclass comparison.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ObservationRequest)) {
                return super.equals(obj);
            }
            ObservationRequest other = (ObservationRequest) obj;

            // Scalars compare by value and the payload by content. The fold stops comparing once
            // any check fails.
            boolean result = true;
            result = result && (getId()
                    == other.getId());
            result = result && (getDeviceId()
                    == other.getDeviceId());
            // Presence must match before contents are compared. An unset MAC address is therefore
            // unequal to an explicitly set default one, even though both read back the same.
            result = result && (hasMacAddress() == other.hasMacAddress());
            if (hasMacAddress()) {
                result = result && getMacAddress()
                        .equals(other.getMacAddress());
            }
            result = result && getPayload()
                    .equals(other.getPayload());
            result = result && (hasTimestamp() == other.hasTimestamp());
            if (hasTimestamp()) {
                result = result && getTimestamp()
                        .equals(other.getTimestamp());
            }
            result = result && (getLocal()
                    == other.getLocal());
            // Unknown fields count too: two requests with the same known fields but different
            // unrecognised data are unequal.
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            // memoizedHashCode 0 means not computed. If a hash happens to be exactly 0, it is
            // recomputed on every call but stays correct.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Mixes in the descriptor, then for each field (37 * h + field number) followed by (53
            // * h + value hash), with int overflow wrapping. The start value 41 becomes 779 +
            // descriptorHash before the id field is mixed in.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getId());
            hash = (37 * hash) + DEVICE_ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getDeviceId());
            // Unset message fields add nothing, which matches equals, where contents are compared
            // only when set. Scalars are always mixed in, even at their default.
            if (hasMacAddress()) {
                hash = (37 * hash) + MAC_ADDRESS_FIELD_NUMBER;
                hash = (53 * hash) + getMacAddress().hashCode();
            }
            hash = (37 * hash) + PAYLOAD_FIELD_NUMBER;
            hash = (53 * hash) + getPayload().hashCode();
            if (hasTimestamp()) {
                hash = (37 * hash) + TIMESTAMP_FIELD_NUMBER;
                hash = (53 * hash) + getTimestamp().hashCode();
            }
            hash = (37 * hash) + LOCAL_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getLocal());
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The byte-based overloads all delegate to PARSER, which builds through the stream
         * constructor and checks initialization. Malformed input raises
         * InvalidProtocolBufferException.
         */
        public static ObservationRequest parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ObservationRequest parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ObservationRequest parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ObservationRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ObservationRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ObservationRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * The stream overloads go through parseWithIOException, so a plain IOException from the
         * stream reaches the caller unwrapped rather than as InvalidProtocolBufferException.
         */
        public static ObservationRequest parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ObservationRequest parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The delimited form reads a varint length and then exactly that many bytes, so several
         * messages can sit back to back on one stream. At a clean end of stream it returns null.
         */
        public static ObservationRequest parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ObservationRequest parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ObservationRequest parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ObservationRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public ObservationRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ObservationRequest.Builder newBuilder() {
            // The default instance's toBuilder returns an empty Builder without any merge step.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ObservationRequest.Builder newBuilder(ObservationRequest prototype) {
            // Starts empty and then merges the prototype, so only the prototype's non-default
            // scalars and its present message fields are copied.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public ObservationRequest.Builder toBuilder() {
            // Skips the merge for the default instance, since it has nothing to copy.
            return this == DEFAULT_INSTANCE
                    ? new ObservationRequest.Builder() : new ObservationRequest.Builder().mergeFrom(this);
        }

        @Override
        protected ObservationRequest.Builder newBuilderForType(
                BuilderParent parent) {
            // A Builder with a parent is used when this message is edited as a nested field of
            // another builder. Changes are reported upward through that parent.
            ObservationRequest.Builder builder = new ObservationRequest.Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code protocol.ObservationRequest}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<ObservationRequest.Builder> implements
                ObservationRequestOrBuilder {
            /**
             * Mutable counterpart of ObservationRequest. Scalars live in plain fields. Each
             * message field lives either in a plain reference or, once a nested builder has been
             * requested, in a SingleFieldBuilderV3, never in both. Every setter calls onChanged so
             * a parent builder learns of the edit.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Observation.internal_static_protocol_ObservationRequest_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Observation.internal_static_protocol_ObservationRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ObservationRequest.class, ObservationRequest.Builder.class);
            }

            // Construct using ObservationRequest.newBuilder()
            private Builder() {
                // No nested field builders are allocated here; they appear lazily in the
                // get…FieldBuilder methods.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // The base class keeps the parent and notifies it when onChanged runs.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                }
            }

            public ObservationRequest.Builder clear() {
                // super.clear() resets the state held by the base class, such as unknown fields.
                // The lines below reset this class's own fields to the same defaults the message's
                // no-arg constructor uses.
                super.clear();
                id_ = 0L;

                deviceId_ = 0L;

                // An existing nested field builder is dropped rather than cleared, so a
                // MACAddress.Builder previously returned by getMacAddressBuilder no longer affects
                // this builder.
                if (macAddressBuilder_ == null) {
                    macAddress_ = null;
                } else {
                    macAddress_ = null;
                    macAddressBuilder_ = null;
                }
                payload_ = ByteString.EMPTY;

                if (timestampBuilder_ == null) {
                    timestamp_ = null;
                } else {
                    timestamp_ = null;
                    timestampBuilder_ = null;
                }
                local_ = false;

                return this;
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Observation.internal_static_protocol_ObservationRequest_descriptor;
            }

            public ObservationRequest getDefaultInstanceForType() {
                return ObservationRequest.getDefaultInstance();
            }

            public ObservationRequest build() {
                // isInitialized always holds for this type, so build never throws here and returns
                // the same result as buildPartial.
                ObservationRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ObservationRequest buildPartial() {
                // Creates the message through the builder constructor and then copies each field.
                // When a nested field builder is present, it is built here so the message gets its
                // own snapshot.
                ObservationRequest result = new ObservationRequest(this);
                result.id_ = id_;
                result.deviceId_ = deviceId_;
                if (macAddressBuilder_ == null) {
                    result.macAddress_ = macAddress_;
                } else {
                    // The builder keeps the field builder afterwards. Later edits through it do
                    // not alter the message already returned.
                    result.macAddress_ = macAddressBuilder_.build();
                }
                result.payload_ = payload_;
                if (timestampBuilder_ == null) {
                    result.timestamp_ = timestamp_;
                } else {
                    result.timestamp_ = timestampBuilder_.build();
                }
                result.local_ = local_;
                // Lets the base class update its change tracking after a message has been
                // produced.
                onBuilt();
                return result;
            }

            public ObservationRequest.Builder clone() {
                return super.clone();
            }

            public ObservationRequest.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                // These overrides only narrow the return type to ObservationRequest.Builder, so
                // chained calls keep the concrete type. The work is done by the base class's
                // descriptor-driven path.
                return super.setField(field, value);
            }

            public ObservationRequest.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ObservationRequest.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ObservationRequest.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ObservationRequest.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public ObservationRequest.Builder mergeFrom(Message other) {
                // Same-type messages take the typed field-by-field path below. Any other Message
                // goes to the base class's descriptor-driven merge.
                if (other instanceof ObservationRequest) {
                    return mergeFrom((ObservationRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ObservationRequest.Builder mergeFrom(ObservationRequest other) {
                // Merging the shared default instance changes nothing, and it is detected by
                // identity.
                if (other == ObservationRequest.getDefaultInstance()) return this;
                // Scalars are copied only when non-zero, so a merge never resets a value to its
                // default. For example, merging {id: 0, deviceId: 7} into {id: 5, deviceId: 3}
                // gives {id: 5, deviceId: 7}.
                if (other.getId() != 0L) {
                    setId(other.getId());
                }
                if (other.getDeviceId() != 0L) {
                    setDeviceId(other.getDeviceId());
                }
                // Message fields merge recursively through mergeMacAddress and mergeTimestamp
                // instead of replacing the current value.
                if (other.hasMacAddress()) {
                    mergeMacAddress(other.getMacAddress());
                }
                // A payload other than the ByteString.EMPTY instance replaces the current payload
                // outright; the bytes are not concatenated.
                if (other.getPayload() != ByteString.EMPTY) {
                    setPayload(other.getPayload());
                }
                if (other.hasTimestamp()) {
                    mergeTimestamp(other.getTimestamp());
                }
                if (other.getLocal() != false) {
                    setLocal(other.getLocal());
                }
                // Unknown fields are merged, then onChanged fires once for the whole merge, on top
                // of the per-field notifications from the setters above.
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                // There are no required fields, so the builder always counts as complete.
                return true;
            }

            public ObservationRequest.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ObservationRequest parsedMessage = null;
                try {
                    // Parses a whole message and then merges it, so parsed fields are layered onto
                    // what the builder already holds rather than replacing it.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On malformed input, the fields decoded before the error are recovered from
                    // the exception. unwrapIOException rethrows the original IOException when one
                    // caused the failure.
                    parsedMessage = (ObservationRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    // Runs on both paths. On failure, the fields read before the error still reach
                    // this builder. parsedMessage stays null only if no partial message was
                    // attached.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private long id_;

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public long getId() {
                return id_;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ObservationRequest.Builder setId(long value) {

                // No range check: any long is accepted and written as an unsigned 64-bit varint.
                id_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ObservationRequest.Builder clearId() {

                // Resets to 0, which writeTo treats as absent.
                id_ = 0L;
                onChanged();
                return this;
            }

            private long deviceId_;

            /**
             * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
             */
            public long getDeviceId() {
                return deviceId_;
            }

            /**
             * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
             */
            public ObservationRequest.Builder setDeviceId(long value) {

                deviceId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
             */
            public ObservationRequest.Builder clearDeviceId() {

                deviceId_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Holds the MAC address until getMacAddressFieldBuilder is first called. From then on
             * it stays null and macAddressBuilder_ is the only source.
             */
            private Model.MACAddress macAddress_ = null;
            private SingleFieldBuilderV3<
                    Model.MACAddress, Model.MACAddress.Builder, Model.MACAddressOrBuilder> macAddressBuilder_;

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public boolean hasMacAddress() {
                // A live field builder counts as present even if nothing was set through it.
                // Merely calling getMacAddressBuilder therefore makes field 3 present, and it is
                // serialised as an empty message.
                return macAddressBuilder_ != null || macAddress_ != null;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public Model.MACAddress getMacAddress() {
                if (macAddressBuilder_ == null) {
                    return macAddress_ == null ? Model.MACAddress.getDefaultInstance() : macAddress_;
                } else {
                    // With a field builder, the current message is built from that builder's
                    // present state.
                    return macAddressBuilder_.getMessage();
                }
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ObservationRequest.Builder setMacAddress(Model.MACAddress value) {
                // Null is rejected on the plain path. Once a field builder exists, the value is
                // handed to its setMessage instead.
                if (macAddressBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    macAddress_ = value;
                    onChanged();
                } else {
                    macAddressBuilder_.setMessage(value);
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ObservationRequest.Builder setMacAddress(
                    Model.MACAddress.Builder builderForValue) {
                if (macAddressBuilder_ == null) {
                    // Builds a snapshot of builderForValue now. Later edits to that builder are
                    // not seen here.
                    macAddress_ = builderForValue.build();
                    onChanged();
                } else {
                    macAddressBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ObservationRequest.Builder mergeMacAddress(Model.MACAddress value) {
                // With an existing value, the fields set in value override a copy of it and the
                // rest are kept. With no existing value, value is adopted as it is.
                if (macAddressBuilder_ == null) {
                    if (macAddress_ != null) {
                        macAddress_ =
                                Model.MACAddress.newBuilder(macAddress_).mergeFrom(value).buildPartial();
                    } else {
                        macAddress_ = value;
                    }
                    onChanged();
                } else {
                    macAddressBuilder_.mergeFrom(value);
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ObservationRequest.Builder clearMacAddress() {
                // Also drops any field builder, so the field becomes absent again and nested
                // builders returned earlier are detached.
                if (macAddressBuilder_ == null) {
                    macAddress_ = null;
                    onChanged();
                } else {
                    macAddress_ = null;
                    macAddressBuilder_ = null;
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public Model.MACAddress.Builder getMacAddressBuilder() {

                // Marks this builder as changed before handing out the nested builder, because
                // edits made through the returned object bypass this class's setters.
                onChanged();
                return getMacAddressFieldBuilder().getBuilder();
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public Model.MACAddressOrBuilder getMacAddressOrBuilder() {
                // Never creates a field builder. It reads through an existing one, or else returns
                // the plain value or the default.
                if (macAddressBuilder_ != null) {
                    return macAddressBuilder_.getMessageOrBuilder();
                } else {
                    return macAddress_ == null ?
                            Model.MACAddress.getDefaultInstance() : macAddress_;
                }
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            private SingleFieldBuilderV3<
                    Model.MACAddress, Model.MACAddress.Builder, Model.MACAddressOrBuilder>
            getMacAddressFieldBuilder() {
                // Creates the field builder on demand, seeded with the current value or the
                // default and linked to this builder as its parent, so that nested edits propagate
                // upward.
                if (macAddressBuilder_ == null) {
                    macAddressBuilder_ = new SingleFieldBuilderV3<
                            Model.MACAddress, Model.MACAddress.Builder, Model.MACAddressOrBuilder>(
                            getMacAddress(),
                            getParentForChildren(),
                            isClean());
                    // Must come after the constructor call above, which read the value through
                    // getMacAddress. Nulling first would seed the builder with the default and
                    // lose the current address.
                    macAddress_ = null;
                }
                return macAddressBuilder_;
            }

            /**
             * Starts empty, never null, matching the message's default.
             */
            private ByteString payload_ = ByteString.EMPTY;

            /**
             * <code>bytes payload = 4 [(.gogoproto.customname) = "Payload", (.gogoproto.nullable) = true];</code>
             */
            public ByteString getPayload() {
                return payload_;
            }

            /**
             * <code>bytes payload = 4 [(.gogoproto.customname) = "Payload", (.gogoproto.nullable) = true];</code>
             */
            public ObservationRequest.Builder setPayload(ByteString value) {
                // Null is rejected. To unset the payload, use clearPayload.
                if (value == null) {
                    throw new NullPointerException();
                }

                payload_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>bytes payload = 4 [(.gogoproto.customname) = "Payload", (.gogoproto.nullable) = true];</code>
             */
            public ObservationRequest.Builder clearPayload() {

                // Takes the empty value from the default instance, so it equals what an unset
                // message reports.
                payload_ = getDefaultInstance().getPayload();
                onChanged();
                return this;
            }

            private Common.Timestamp timestamp_ = null;
            private SingleFieldBuilderV3<
                    Common.Timestamp, Common.Timestamp.Builder, Common.TimestampOrBuilder> timestampBuilder_;

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public boolean hasTimestamp() {
                // Same presence rule as hasMacAddress: a live timestampBuilder_ counts as set even
                // if nothing was written through it.
                return timestampBuilder_ != null || timestamp_ != null;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public Common.Timestamp getTimestamp() {
                if (timestampBuilder_ == null) {
                    return timestamp_ == null ? Common.Timestamp.getDefaultInstance() : timestamp_;
                } else {
                    return timestampBuilder_.getMessage();
                }
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ObservationRequest.Builder setTimestamp(Common.Timestamp value) {
                if (timestampBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    timestamp_ = value;
                    onChanged();
                } else {
                    timestampBuilder_.setMessage(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ObservationRequest.Builder setTimestamp(
                    Common.Timestamp.Builder builderForValue) {
                if (timestampBuilder_ == null) {
                    timestamp_ = builderForValue.build();
                    onChanged();
                } else {
                    timestampBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ObservationRequest.Builder mergeTimestamp(Common.Timestamp value) {
                if (timestampBuilder_ == null) {
                    if (timestamp_ != null) {
                        timestamp_ =
                                Common.Timestamp.newBuilder(timestamp_).mergeFrom(value).buildPartial();
                    } else {
                        timestamp_ = value;
                    }
                    onChanged();
                } else {
                    // Once a field builder exists, the merge is applied to that builder's current
                    // state instead of to timestamp_.
                    timestampBuilder_.mergeFrom(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ObservationRequest.Builder clearTimestamp() {
                if (timestampBuilder_ == null) {
                    timestamp_ = null;
                    onChanged();
                } else {
                    timestamp_ = null;
                    timestampBuilder_ = null;
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public Common.Timestamp.Builder getTimestampBuilder() {

                onChanged();
                return getTimestampFieldBuilder().getBuilder();
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public Common.TimestampOrBuilder getTimestampOrBuilder() {
                if (timestampBuilder_ != null) {
                    return timestampBuilder_.getMessageOrBuilder();
                } else {
                    return timestamp_ == null ?
                            Common.Timestamp.getDefaultInstance() : timestamp_;
                }
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            private SingleFieldBuilderV3<
                    Common.Timestamp, Common.Timestamp.Builder, Common.TimestampOrBuilder>
            getTimestampFieldBuilder() {
                if (timestampBuilder_ == null) {
                    timestampBuilder_ = new SingleFieldBuilderV3<
                            Common.Timestamp, Common.Timestamp.Builder, Common.TimestampOrBuilder>(
                            getTimestamp(),
                            getParentForChildren(),
                            isClean());
                    // Same ordering rule as the MAC address: the builder is seeded from
                    // getTimestamp before timestamp_ is nulled.
                    timestamp_ = null;
                }
                return timestampBuilder_;
            }

            private boolean local_;

            /**
             * <code>bool local = 6 [(.gogoproto.customname) = "Local"];</code>
             */
            public boolean getLocal() {
                return local_;
            }

            /**
             * <code>bool local = 6 [(.gogoproto.customname) = "Local"];</code>
             */
            public ObservationRequest.Builder setLocal(boolean value) {

                // Setting false is accepted but is the default, so writeTo will omit it.
                local_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>bool local = 6 [(.gogoproto.customname) = "Local"];</code>
             */
            public ObservationRequest.Builder clearLocal() {

                local_ = false;
                onChanged();
                return this;
            }

            public final ObservationRequest.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces the unknown-field set wholesale through the base class's proto3 setter.
                // The method below merges instead.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final ObservationRequest.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        /**
         * Shared all-default instance, created once in the static block. mergeFrom and toBuilder
         * recognise it by identity.
         */
        private static final ObservationRequest DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new ObservationRequest();
        }

        public static ObservationRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Every parse entry point ends here. parsePartialFrom runs the stream constructor, which
         * throws with the partial message attached when the input is bad.
         */
        private static final Parser<ObservationRequest>
                PARSER = new AbstractParser<ObservationRequest>() {
            public ObservationRequest parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ObservationRequest(input, extensionRegistry);
            }
        };

        /**
         * Static access to PARSER, for the same kind of use that readMessage makes of
         * MACAddress.parser() above.
         */
        public static Parser<ObservationRequest> parser() {
            return PARSER;
        }

        @Override
        public Parser<ObservationRequest> getParserForType() {
            return PARSER;
        }

        public ObservationRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by ReachabilityRequest and its Builder. Each enum field has two
     * getters: …Value returns the raw wire number, and the typed getter maps it, yielding
     * UNRECOGNIZED for numbers the enum lacks.
     */
    public interface ReachabilityRequestOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        long getId();

        /**
         * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
         */
        long getDeviceId();

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        boolean hasMacAddress();

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        Model.MACAddress getMacAddress();

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        Model.MACAddressOrBuilder getMacAddressOrBuilder();

        /**
         * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
         */
        int getReachabilityValue();

        /**
         * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
         */
        Model.Reachability getReachability();

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        boolean hasTimestamp();

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        Common.Timestamp getTimestamp();

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        Common.TimestampOrBuilder getTimestampOrBuilder();

        /**
         * <code>uint64 location_id = 6 [(.gogoproto.customname) = "LocationID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "locationId,omitempty"];</code>
         */
        long getLocationId();

        /**
         * <code>uint32 local_id = 7 [(.gogoproto.customname) = "LocalID", (.gogoproto.casttype) = "uint16", (.gogoproto.jsontag) = "localId,omitempty"];</code>
         */
        int getLocalId();

        /**
         * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
         */
        int getDeviceConfigurationStatusValue();

        /**
         * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
         */
        Model.DeviceConfigurationStatus getDeviceConfigurationStatus();

        /**
         * <code>bool local = 9 [(.gogoproto.customname) = "Local"];</code>
         */
        boolean getLocal();
    }

    /**
     * Protobuf type {@code protocol.ReachabilityRequest}
     */
    public static final class ReachabilityRequest extends
            GeneratedMessageV3 implements
            ReachabilityRequestOrBuilder {
        /**
         * Fields 1 to 9 follow ObservationRequest's shape without the payload. They add
         * reachability and device configuration status as enums, location_id as a uint64 in a
         * long, and local_id as a uint32 in an int. Enums are stored as raw ints, so unknown
         * numbers survive parsing and reserialisation.
         */
        private static final long serialVersionUID = 0L;

        // Use ReachabilityRequest.newBuilder() to construct.
        private ReachabilityRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Every scalar starts at zero or false, including both enums at raw number 0. The message
         * fields stay null, meaning absent.
         */
        private ReachabilityRequest() {
            id_ = 0L;
            deviceId_ = 0L;
            reachability_ = 0;
            locationId_ = 0L;
            localId_ = 0;
            deviceConfigurationStatus_ = 0;
            local_ = false;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private ReachabilityRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Same decode loop as ObservationRequest. The cases that differ are noted below.
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownFieldProto3(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {

                            id_ = input.readUInt64();
                            break;
                        }
                        case 16: {

                            deviceId_ = input.readUInt64();
                            break;
                        }
                        case 26: {
                            Model.MACAddress.Builder subBuilder = null;
                            if (macAddress_ != null) {
                                subBuilder = macAddress_.toBuilder();
                            }
                            macAddress_ = input.readMessage(Model.MACAddress.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(macAddress_);
                                macAddress_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                        case 32: {
                            // Tag 32 = (4 << 3) | 0. The raw number is stored without checking it
                            // against Model.Reachability, so an unlisted number is kept and
                            // getReachability later reports it as UNRECOGNIZED.
                            int rawValue = input.readEnum();

                            reachability_ = rawValue;
                            break;
                        }
                        case 42: {
                            Common.Timestamp.Builder subBuilder = null;
                            if (timestamp_ != null) {
                                subBuilder = timestamp_.toBuilder();
                            }
                            timestamp_ = input.readMessage(Common.Timestamp.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(timestamp_);
                                timestamp_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                        case 48: {

                            // Tag 48 here is location_id, not local as in ObservationRequest. The
                            // same field number means different fields in these two messages.
                            locationId_ = input.readUInt64();
                            break;
                        }
                        case 56: {

                            // Tag 56 = (7 << 3) | 0. A uint32 is read into an int, so values of
                            // 2^31 or more read as negative; for example, 4294967295 reads as -1.
                            localId_ = input.readUInt32();
                            break;
                        }
                        case 64: {
                            // Tag 64 = (8 << 3) | 0. The raw enum number is stored unchecked, as
                            // for reachability.
                            int rawValue = input.readEnum();

                            deviceConfigurationStatus_ = rawValue;
                            break;
                        }
                        case 72: {

                            // Tag 72 = (9 << 3) | 0: the local flag, moved to field 9 in this
                            // message.
                            local_ = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the fields decoded so far, so a builder merging from a stream keeps
                // them.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // As in ObservationRequest, unknown fields are finalised even when the parse
                // fails.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Index 2 in the file descriptor's message list, although this class is declared
            // second in the holder.
            return Observation.internal_static_protocol_ReachabilityRequest_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Bound to the nine stems listed for index 2 in the static initialiser, which must
            // match the accessor names here.
            return Observation.internal_static_protocol_ReachabilityRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ReachabilityRequest.class, ReachabilityRequest.Builder.class);
        }

        /**
         * Hash mixing uses these constants, while the parser and writeTo use the literal tags and
         * numbers.
         */
        public static final int ID_FIELD_NUMBER = 1;
        private long id_;

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        public long getId() {
            return id_;
        }

        public static final int DEVICE_ID_FIELD_NUMBER = 2;
        private long deviceId_;

        /**
         * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
         */
        public long getDeviceId() {
            return deviceId_;
        }

        public static final int MAC_ADDRESS_FIELD_NUMBER = 3;
        private Model.MACAddress macAddress_;

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        public boolean hasMacAddress() {
            // Presence by nullness, as in ObservationRequest.
            return macAddress_ != null;
        }

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        public Model.MACAddress getMacAddress() {
            // An unset MAC address reads as the default instance, never null.
            return macAddress_ == null ? Model.MACAddress.getDefaultInstance() : macAddress_;
        }

        /**
         * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
         */
        public Model.MACAddressOrBuilder getMacAddressOrBuilder() {
            return getMacAddress();
        }

        public static final int REACHABILITY_FIELD_NUMBER = 4;
        private int reachability_;

        /**
         * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
         */
        public int getReachabilityValue() {
            // Returns the raw number, including numbers that Model.Reachability does not define.
            return reachability_;
        }

        /**
         * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
         */
        public Model.Reachability getReachability() {
            // valueOf returns null for numbers the enum lacks, and that case maps to UNRECOGNIZED
            // instead. The stored raw number is unaffected, so writeTo still sends the original
            // value.
            Model.Reachability result = Model.Reachability.valueOf(reachability_);
            return result == null ? Model.Reachability.UNRECOGNIZED : result;
        }

        public static final int TIMESTAMP_FIELD_NUMBER = 5;
        private Common.Timestamp timestamp_;

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        public boolean hasTimestamp() {
            return timestamp_ != null;
        }

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        public Common.Timestamp getTimestamp() {
            return timestamp_ == null ? Common.Timestamp.getDefaultInstance() : timestamp_;
        }

        /**
         * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
         */
        public Common.TimestampOrBuilder getTimestampOrBuilder() {
            return getTimestamp();
        }

        public static final int LOCATION_ID_FIELD_NUMBER = 6;
        private long locationId_;

        /**
         * <code>uint64 location_id = 6 [(.gogoproto.customname) = "LocationID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "locationId,omitempty"];</code>
         */
        public long getLocationId() {
            return locationId_;
        }

        public static final int LOCAL_ID_FIELD_NUMBER = 7;
        private int localId_;

        /**
         * <code>uint32 local_id = 7 [(.gogoproto.customname) = "LocalID", (.gogoproto.casttype) = "uint16", (.gogoproto.jsontag) = "localId,omitempty"];</code>
         */
        public int getLocalId() {
            // Any 32-bit value read from the wire is kept; nothing here narrows it to a smaller
            // range.
            return localId_;
        }

        public static final int DEVICE_CONFIGURATION_STATUS_FIELD_NUMBER = 8;
        private int deviceConfigurationStatus_;

        /**
         * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
         */
        public int getDeviceConfigurationStatusValue() {
            return deviceConfigurationStatus_;
        }

        /**
         * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
         */
        public Model.DeviceConfigurationStatus getDeviceConfigurationStatus() {
            // Same valueOf-then-UNRECOGNIZED mapping as getReachability.
            Model.DeviceConfigurationStatus result = Model.DeviceConfigurationStatus.valueOf(deviceConfigurationStatus_);
            return result == null ? Model.DeviceConfigurationStatus.UNRECOGNIZED : result;
        }

        public static final int LOCAL_FIELD_NUMBER = 9;
        private boolean local_;

        /**
         * <code>bool local = 9 [(.gogoproto.customname) = "Local"];</code>
         */
        public boolean getLocal() {
            return local_;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * No required fields, so this settles on true and caches it.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes in field-number order and skips default values, as ObservationRequest does.
            if (id_ != 0L) {
                output.writeUInt64(1, id_);
            }
            if (deviceId_ != 0L) {
                output.writeUInt64(2, deviceId_);
            }
            if (macAddress_ != null) {
                output.writeMessage(3, getMacAddress());
            }
            // The enum is omitted when it equals ReachabilityUnknown's number, so
            // getSerializedSize must use the same test to keep the size and the written bytes in
            // step.
            if (reachability_ != Model.Reachability.ReachabilityUnknown.getNumber()) {
                output.writeEnum(4, reachability_);
            }
            if (timestamp_ != null) {
                output.writeMessage(5, getTimestamp());
            }
            if (locationId_ != 0L) {
                output.writeUInt64(6, locationId_);
            }
            if (localId_ != 0) {
                // Written as a uint32 varint. A negative int, meaning an unsigned value of 2^31 or
                // more, takes 5 bytes; for example, -1 goes out as 4294967295.
                output.writeUInt32(7, localId_);
            }
            // Omitted when equal to DeviceConfigurationStatusUnknown's number, with the same test
            // used in getSerializedSize.
            if (deviceConfigurationStatus_ != Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown.getNumber()) {
                output.writeEnum(8, deviceConfigurationStatus_);
            }
            if (local_ != false) {
                output.writeBool(9, local_);
            }
            // Unknown fields are appended after every known field.
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            // For example, a request with only local_id = 5 set costs 1 tag byte + 1 varint byte =
            // 2 bytes, plus any unknown fields.
            size = 0;
            if (id_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(1, id_);
            }
            if (deviceId_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(2, deviceId_);
            }
            if (macAddress_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(3, getMacAddress());
            }
            // Each enum term counts its tag and varint bytes only when writeTo would emit it.
            if (reachability_ != Model.Reachability.ReachabilityUnknown.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(4, reachability_);
            }
            if (timestamp_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(5, getTimestamp());
            }
            if (locationId_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(6, locationId_);
            }
            // A negative localId_ costs 5 value bytes, matching the uint32 write above.
            if (localId_ != 0) {
                size += CodedOutputStream
                        .computeUInt32Size(7, localId_);
            }
            if (deviceConfigurationStatus_ != Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(8, deviceConfigurationStatus_);
            }
            if (local_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(9, local_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ReachabilityRequest)) {
                return super.equals(obj);
            }
            ReachabilityRequest other = (ReachabilityRequest) obj;

            // Scalars compare by value. Message fields compare presence first and then content.
            boolean result = true;
            result = result && (getId()
                    == other.getId());
            result = result && (getDeviceId()
                    == other.getDeviceId());
            result = result && (hasMacAddress() == other.hasMacAddress());
            if (hasMacAddress()) {
                result = result && getMacAddress()
                        .equals(other.getMacAddress());
            }
            // Enums compare by raw number, so two different unrecognised numbers are unequal even
            // though both read as UNRECOGNIZED.
            result = result && reachability_ == other.reachability_;
            result = result && (hasTimestamp() == other.hasTimestamp());
            if (hasTimestamp()) {
                result = result && getTimestamp()
                        .equals(other.getTimestamp());
            }
            result = result && (getLocationId()
                    == other.getLocationId());
            result = result && (getLocalId()
                    == other.getLocalId());
            // Compared by raw number, like reachability.
            result = result && deviceConfigurationStatus_ == other.deviceConfigurationStatus_;
            result = result && (getLocal()
                    == other.getLocal());
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Same mixing scheme as ObservationRequest, extended to nine fields; unset message
            // fields are skipped.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getId());
            hash = (37 * hash) + DEVICE_ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getDeviceId());
            if (hasMacAddress()) {
                hash = (37 * hash) + MAC_ADDRESS_FIELD_NUMBER;
                hash = (53 * hash) + getMacAddress().hashCode();
            }
            hash = (37 * hash) + REACHABILITY_FIELD_NUMBER;
            // Enums hash by raw number, which agrees with how equals compares them.
            hash = (53 * hash) + reachability_;
            if (hasTimestamp()) {
                hash = (37 * hash) + TIMESTAMP_FIELD_NUMBER;
                hash = (53 * hash) + getTimestamp().hashCode();
            }
            hash = (37 * hash) + LOCATION_ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getLocationId());
            hash = (37 * hash) + LOCAL_ID_FIELD_NUMBER;
            // localId_ is mixed in directly as an int, while the 64-bit ids go through hashLong.
            hash = (53 * hash) + getLocalId();
            hash = (37 * hash) + DEVICE_CONFIGURATION_STATUS_FIELD_NUMBER;
            hash = (53 * hash) + deviceConfigurationStatus_;
            hash = (37 * hash) + LOCAL_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getLocal());
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * These entry points mirror ObservationRequest's, and all of them funnel into PARSER.
         */
        public static ReachabilityRequest parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ReachabilityRequest parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ReachabilityRequest parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ReachabilityRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ReachabilityRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ReachabilityRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * parseWithIOException lets plain stream IOExceptions through unwrapped.
         */
        public static ReachabilityRequest parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ReachabilityRequest parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first. It returns null at a clean end of stream.
         */
        public static ReachabilityRequest parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ReachabilityRequest parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ReachabilityRequest parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ReachabilityRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public ReachabilityRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ReachabilityRequest.Builder newBuilder() {
            // Returns a fresh empty builder, because the default instance skips the merge.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ReachabilityRequest.Builder newBuilder(ReachabilityRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public ReachabilityRequest.Builder toBuilder() {
            // The default instance yields an empty builder. Any other instance is copied through
            // mergeFrom, which copies only non-default values.
            return this == DEFAULT_INSTANCE
                    ? new ReachabilityRequest.Builder() : new ReachabilityRequest.Builder().mergeFrom(this);
        }

        @Override
        protected ReachabilityRequest.Builder newBuilderForType(
                BuilderParent parent) {
            // Used when this message is edited as a nested field. The parent receives the change
            // notifications.
            ReachabilityRequest.Builder builder = new ReachabilityRequest.Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code protocol.ReachabilityRequest}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<ReachabilityRequest.Builder> implements
                ReachabilityRequestOrBuilder {
            /**
             * Builder for ReachabilityRequest. Message fields follow the
             * plain-value-or-field-builder rule of ObservationRequest.Builder. Enums are held as
             * raw ints and can be set either by number or by enum constant.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Observation.internal_static_protocol_ReachabilityRequest_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Observation.internal_static_protocol_ReachabilityRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ReachabilityRequest.class, ReachabilityRequest.Builder.class);
            }

            // Construct using ReachabilityRequest.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                }
            }

            public ReachabilityRequest.Builder clear() {
                // Resets everything to the no-arg constructor's defaults, with both enums at raw 0
                // and any nested field builders dropped.
                super.clear();
                id_ = 0L;

                deviceId_ = 0L;

                if (macAddressBuilder_ == null) {
                    macAddress_ = null;
                } else {
                    macAddress_ = null;
                    macAddressBuilder_ = null;
                }
                // Raw 0, the same value that mergeFrom treats as unset.
                reachability_ = 0;

                if (timestampBuilder_ == null) {
                    timestamp_ = null;
                } else {
                    timestamp_ = null;
                    timestampBuilder_ = null;
                }
                locationId_ = 0L;

                localId_ = 0;

                deviceConfigurationStatus_ = 0;

                local_ = false;

                return this;
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Observation.internal_static_protocol_ReachabilityRequest_descriptor;
            }

            public ReachabilityRequest getDefaultInstanceForType() {
                return ReachabilityRequest.getDefaultInstance();
            }

            public ReachabilityRequest build() {
                // Never throws for this type, since isInitialized is always true.
                ReachabilityRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ReachabilityRequest buildPartial() {
                // Copies all nine fields. Enums are copied as raw numbers, so unrecognised values
                // persist into the message.
                ReachabilityRequest result = new ReachabilityRequest(this);
                result.id_ = id_;
                result.deviceId_ = deviceId_;
                if (macAddressBuilder_ == null) {
                    result.macAddress_ = macAddress_;
                } else {
                    result.macAddress_ = macAddressBuilder_.build();
                }
                // The raw int is copied, not the mapped enum, so UNRECOGNIZED is never stored.
                result.reachability_ = reachability_;
                if (timestampBuilder_ == null) {
                    result.timestamp_ = timestamp_;
                } else {
                    result.timestamp_ = timestampBuilder_.build();
                }
                result.locationId_ = locationId_;
                result.localId_ = localId_;
                result.deviceConfigurationStatus_ = deviceConfigurationStatus_;
                result.local_ = local_;
                onBuilt();
                return result;
            }

            public ReachabilityRequest.Builder clone() {
                return super.clone();
            }

            public ReachabilityRequest.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public ReachabilityRequest.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ReachabilityRequest.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ReachabilityRequest.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ReachabilityRequest.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public ReachabilityRequest.Builder mergeFrom(Message other) {
                // Typed path for the same class. Other messages take the base class's
                // descriptor-driven merge.
                if (other instanceof ReachabilityRequest) {
                    return mergeFrom((ReachabilityRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ReachabilityRequest.Builder mergeFrom(ReachabilityRequest other) {
                // The default instance is detected by identity and merges as a no-op.
                if (other == ReachabilityRequest.getDefaultInstance()) return this;
                if (other.getId() != 0L) {
                    setId(other.getId());
                }
                if (other.getDeviceId() != 0L) {
                    setDeviceId(other.getDeviceId());
                }
                if (other.hasMacAddress()) {
                    mergeMacAddress(other.getMacAddress());
                }
                // Enum fields merge by raw number and only when non-zero, so an incoming 0 never
                // overwrites a value that is already set.
                if (other.reachability_ != 0) {
                    setReachabilityValue(other.getReachabilityValue());
                }
                if (other.hasTimestamp()) {
                    mergeTimestamp(other.getTimestamp());
                }
                if (other.getLocationId() != 0L) {
                    setLocationId(other.getLocationId());
                }
                // A local id of 0 is treated as unset and not copied.
                if (other.getLocalId() != 0) {
                    setLocalId(other.getLocalId());
                }
                if (other.deviceConfigurationStatus_ != 0) {
                    setDeviceConfigurationStatusValue(other.getDeviceConfigurationStatusValue());
                }
                if (other.getLocal() != false) {
                    setLocal(other.getLocal());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public ReachabilityRequest.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ReachabilityRequest parsedMessage = null;
                try {
                    // The parsed message is merged on top of the current state. On failure, the
                    // finally block merges the partial result before the exception leaves.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Recovers the partially decoded request attached by the stream constructor.
                    parsedMessage = (ReachabilityRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private long id_;

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public long getId() {
                return id_;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ReachabilityRequest.Builder setId(long value) {

                // Any long is accepted and sent as unsigned 64-bit.
                id_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ReachabilityRequest.Builder clearId() {

                id_ = 0L;
                onChanged();
                return this;
            }

            private long deviceId_;

            /**
             * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
             */
            public long getDeviceId() {
                return deviceId_;
            }

            /**
             * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
             */
            public ReachabilityRequest.Builder setDeviceId(long value) {

                deviceId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 device_id = 2 [(.gogoproto.customname) = "DeviceID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "deviceId,omitempty"];</code>
             */
            public ReachabilityRequest.Builder clearDeviceId() {

                deviceId_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Plain holder for the MAC address until a nested field builder takes over.
             */
            private Model.MACAddress macAddress_ = null;
            private SingleFieldBuilderV3<
                    Model.MACAddress, Model.MACAddress.Builder, Model.MACAddressOrBuilder> macAddressBuilder_;

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public boolean hasMacAddress() {
                // A live field builder counts as present even if it is still empty.
                return macAddressBuilder_ != null || macAddress_ != null;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public Model.MACAddress getMacAddress() {
                if (macAddressBuilder_ == null) {
                    return macAddress_ == null ? Model.MACAddress.getDefaultInstance() : macAddress_;
                } else {
                    return macAddressBuilder_.getMessage();
                }
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ReachabilityRequest.Builder setMacAddress(Model.MACAddress value) {
                // Null is rejected on the plain path; otherwise the value goes to the field
                // builder.
                if (macAddressBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    macAddress_ = value;
                    onChanged();
                } else {
                    macAddressBuilder_.setMessage(value);
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ReachabilityRequest.Builder setMacAddress(
                    Model.MACAddress.Builder builderForValue) {
                if (macAddressBuilder_ == null) {
                    macAddress_ = builderForValue.build();
                    onChanged();
                } else {
                    macAddressBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ReachabilityRequest.Builder mergeMacAddress(Model.MACAddress value) {
                // Fields set in value override a copy of the current address; with no current
                // address, value is adopted as it is.
                if (macAddressBuilder_ == null) {
                    if (macAddress_ != null) {
                        macAddress_ =
                                Model.MACAddress.newBuilder(macAddress_).mergeFrom(value).buildPartial();
                    } else {
                        macAddress_ = value;
                    }
                    onChanged();
                } else {
                    macAddressBuilder_.mergeFrom(value);
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public ReachabilityRequest.Builder clearMacAddress() {
                if (macAddressBuilder_ == null) {
                    macAddress_ = null;
                    onChanged();
                } else {
                    macAddress_ = null;
                    macAddressBuilder_ = null;
                }

                return this;
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public Model.MACAddress.Builder getMacAddressBuilder() {

                // Marks this builder changed, because edits through the returned builder bypass
                // the setters here.
                onChanged();
                return getMacAddressFieldBuilder().getBuilder();
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            public Model.MACAddressOrBuilder getMacAddressOrBuilder() {
                if (macAddressBuilder_ != null) {
                    return macAddressBuilder_.getMessageOrBuilder();
                } else {
                    return macAddress_ == null ?
                            Model.MACAddress.getDefaultInstance() : macAddress_;
                }
            }

            /**
             * <code>.protocol.MACAddress mac_address = 3 [(.gogoproto.customname) = "MAC"];</code>
             */
            private SingleFieldBuilderV3<
                    Model.MACAddress, Model.MACAddress.Builder, Model.MACAddressOrBuilder>
            getMacAddressFieldBuilder() {
                // Seeds the field builder from getMacAddress and then nulls the plain field; the
                // order matters for the same reason as in ObservationRequest.Builder.
                if (macAddressBuilder_ == null) {
                    macAddressBuilder_ = new SingleFieldBuilderV3<
                            Model.MACAddress, Model.MACAddress.Builder, Model.MACAddressOrBuilder>(
                            getMacAddress(),
                            getParentForChildren(),
                            isClean());
                    // From here on, macAddressBuilder_ is the single source for field 3.
                    macAddress_ = null;
                }
                return macAddressBuilder_;
            }

            /**
             * Raw enum number, 0 until set.
             */
            private int reachability_ = 0;

            /**
             * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
             */
            public int getReachabilityValue() {
                return reachability_;
            }

            /**
             * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
             */
            public ReachabilityRequest.Builder setReachabilityValue(int value) {
                // Accepts any int without checking it against the enum. Unknown numbers are
                // serialised unchanged and read back as UNRECOGNIZED.
                reachability_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
             */
            public Model.Reachability getReachability() {
                // Same mapping as the message's getter; the builder's stored number is never
                // changed by reading it.
                Model.Reachability result = Model.Reachability.valueOf(reachability_);
                return result == null ? Model.Reachability.UNRECOGNIZED : result;
            }

            /**
             * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
             */
            public ReachabilityRequest.Builder setReachability(Model.Reachability value) {
                // Null is rejected. Otherwise the enum's number is stored, so the raw-value getter
                // returns it.
                if (value == null) {
                    throw new NullPointerException();
                }

                reachability_ = value.getNumber();
                onChanged();
                return this;
            }

            /**
             * <code>.protocol.Reachability reachability = 4 [(.gogoproto.customname) = "Reachability"];</code>
             */
            public ReachabilityRequest.Builder clearReachability() {

                // Back to raw 0, which mergeFrom will not copy over another builder's value.
                reachability_ = 0;
                onChanged();
                return this;
            }

            private Common.Timestamp timestamp_ = null;
            private SingleFieldBuilderV3<
                    Common.Timestamp, Common.Timestamp.Builder, Common.TimestampOrBuilder> timestampBuilder_;

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public boolean hasTimestamp() {
                // A live timestampBuilder_ counts as set.
                return timestampBuilder_ != null || timestamp_ != null;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public Common.Timestamp getTimestamp() {
                if (timestampBuilder_ == null) {
                    return timestamp_ == null ? Common.Timestamp.getDefaultInstance() : timestamp_;
                } else {
                    return timestampBuilder_.getMessage();
                }
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ReachabilityRequest.Builder setTimestamp(Common.Timestamp value) {
                if (timestampBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    timestamp_ = value;
                    onChanged();
                } else {
                    timestampBuilder_.setMessage(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ReachabilityRequest.Builder setTimestamp(
                    Common.Timestamp.Builder builderForValue) {
                if (timestampBuilder_ == null) {
                    timestamp_ = builderForValue.build();
                    onChanged();
                } else {
                    timestampBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ReachabilityRequest.Builder mergeTimestamp(Common.Timestamp value) {
                if (timestampBuilder_ == null) {
                    if (timestamp_ != null) {
                        timestamp_ =
                                Common.Timestamp.newBuilder(timestamp_).mergeFrom(value).buildPartial();
                    } else {
                        timestamp_ = value;
                    }
                    onChanged();
                } else {
                    // Merges into the field builder's current state once one exists.
                    timestampBuilder_.mergeFrom(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public ReachabilityRequest.Builder clearTimestamp() {
                if (timestampBuilder_ == null) {
                    timestamp_ = null;
                    onChanged();
                } else {
                    timestamp_ = null;
                    timestampBuilder_ = null;
                }

                return this;
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public Common.Timestamp.Builder getTimestampBuilder() {

                // Marks this builder changed before exposing the nested timestamp builder.
                onChanged();
                return getTimestampFieldBuilder().getBuilder();
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            public Common.TimestampOrBuilder getTimestampOrBuilder() {
                if (timestampBuilder_ != null) {
                    return timestampBuilder_.getMessageOrBuilder();
                } else {
                    return timestamp_ == null ?
                            Common.Timestamp.getDefaultInstance() : timestamp_;
                }
            }

            /**
             * <code>.protocol.Timestamp timestamp = 5 [(.gogoproto.customname) = "Timestamp"];</code>
             */
            private SingleFieldBuilderV3<
                    Common.Timestamp, Common.Timestamp.Builder, Common.TimestampOrBuilder>
            getTimestampFieldBuilder() {
                if (timestampBuilder_ == null) {
                    timestampBuilder_ = new SingleFieldBuilderV3<
                            Common.Timestamp, Common.Timestamp.Builder, Common.TimestampOrBuilder>(
                            getTimestamp(),
                            getParentForChildren(),
                            isClean());
                    // Nulled only after the field builder was seeded from getTimestamp.
                    timestamp_ = null;
                }
                return timestampBuilder_;
            }

            private long locationId_;

            /**
             * <code>uint64 location_id = 6 [(.gogoproto.customname) = "LocationID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "locationId,omitempty"];</code>
             */
            public long getLocationId() {
                return locationId_;
            }

            /**
             * <code>uint64 location_id = 6 [(.gogoproto.customname) = "LocationID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "locationId,omitempty"];</code>
             */
            public ReachabilityRequest.Builder setLocationId(long value) {

                // Any long is accepted and treated as unsigned 64-bit on the wire.
                locationId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 location_id = 6 [(.gogoproto.customname) = "LocationID", (.gogoproto.casttype) = "github.com/currantlabs/hazy.ID", (.gogoproto.jsontag) = "locationId,omitempty"];</code>
             */
            public ReachabilityRequest.Builder clearLocationId() {

                locationId_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Holds an unsigned 32-bit value in a signed int.
             */
            private int localId_;

            /**
             * <code>uint32 local_id = 7 [(.gogoproto.customname) = "LocalID", (.gogoproto.casttype) = "uint16", (.gogoproto.jsontag) = "localId,omitempty"];</code>
             */
            public int getLocalId() {
                return localId_;
            }

            /**
             * <code>uint32 local_id = 7 [(.gogoproto.customname) = "LocalID", (.gogoproto.casttype) = "uint16", (.gogoproto.jsontag) = "localId,omitempty"];</code>
             */
            public ReachabilityRequest.Builder setLocalId(int value) {

                // No range check: negative ints go out as large uint32 values.
                localId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint32 local_id = 7 [(.gogoproto.customname) = "LocalID", (.gogoproto.casttype) = "uint16", (.gogoproto.jsontag) = "localId,omitempty"];</code>
             */
            public ReachabilityRequest.Builder clearLocalId() {

                localId_ = 0;
                onChanged();
                return this;
            }

            private int deviceConfigurationStatus_ = 0;

            /**
             * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
             */
            public int getDeviceConfigurationStatusValue() {
                return deviceConfigurationStatus_;
            }

            /**
             * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
             */
            public ReachabilityRequest.Builder setDeviceConfigurationStatusValue(int value) {
                // Accepts any int, like setReachabilityValue; the number is stored unchecked.
                deviceConfigurationStatus_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
             */
            public Model.DeviceConfigurationStatus getDeviceConfigurationStatus() {
                // Unlisted numbers read as UNRECOGNIZED; the stored number is unchanged.
                Model.DeviceConfigurationStatus result = Model.DeviceConfigurationStatus.valueOf(deviceConfigurationStatus_);
                return result == null ? Model.DeviceConfigurationStatus.UNRECOGNIZED : result;
            }

            /**
             * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
             */
            public ReachabilityRequest.Builder setDeviceConfigurationStatus(Model.DeviceConfigurationStatus value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                // Stored by number; the typed getter maps it back.
                deviceConfigurationStatus_ = value.getNumber();
                onChanged();
                return this;
            }

            /**
             * <code>.protocol.DeviceConfigurationStatus device_configuration_status = 8 [(.gogoproto.customname) = "DeviceConfigurationStatus"];</code>
             */
            public ReachabilityRequest.Builder clearDeviceConfigurationStatus() {

                // Back to raw 0, the value that writeTo, mergeFrom and clear all treat as the
                // default.
                deviceConfigurationStatus_ = 0;
                onChanged();
                return this;
            }

            private boolean local_;

            /**
             * <code>bool local = 9 [(.gogoproto.customname) = "Local"];</code>
             */
            public boolean getLocal() {
                return local_;
            }

            /**
             * <code>bool local = 9 [(.gogoproto.customname) = "Local"];</code>
             */
            public ReachabilityRequest.Builder setLocal(boolean value) {

                // False is the default and will not be written.
                local_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>bool local = 9 [(.gogoproto.customname) = "Local"];</code>
             */
            public ReachabilityRequest.Builder clearLocal() {

                local_ = false;
                onChanged();
                return this;
            }

            public final ReachabilityRequest.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces rather than merges the unknown fields; the next method merges.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final ReachabilityRequest.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        private static final ReachabilityRequest DEFAULT_INSTANCE;

        static {
            // Created once; toBuilder and mergeFrom compare against it by identity.
            DEFAULT_INSTANCE = new ReachabilityRequest();
        }

        public static ReachabilityRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ReachabilityRequest>
                PARSER = new AbstractParser<ReachabilityRequest>() {
            public ReachabilityRequest parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Every parse of this type runs the stream constructor through here.
                return new ReachabilityRequest(input, extensionRegistry);
            }
        };

        public static Parser<ReachabilityRequest> parser() {
            return PARSER;
        }

        @Override
        public Parser<ReachabilityRequest> getParserForType() {
            return PARSER;
        }

        public ReachabilityRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by ReachabilityResponse and its Builder: an id plus an optional
     * Common.Fault. hasError is the only way to tell a missing fault from a default one, because
     * getError never returns null.
     */
    public interface ReachabilityResponseOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        long getId();

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        boolean hasError();

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        Common.Fault getError();

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        Common.FaultOrBuilder getErrorOrBuilder();
    }

    /**
     * Protobuf type {@code protocol.ReachabilityResponse}
     */
    public static final class ReachabilityResponse extends
            GeneratedMessageV3 implements
            ReachabilityResponseOrBuilder {
        /**
         * Two fields: id (field 1, uint64) and error (field 2, an embedded Common.Fault), with an
         * absent error held as null. It has the same layout as ObservationResponse but its own
         * descriptor (index 3) and accessor table.
         */
        private static final long serialVersionUID = 0L;
        // Use ReachabilityResponse.newBuilder() to construct.
        private ReachabilityResponse(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Only id needs an explicit default. error_ stays null, meaning absent.
         */
        private ReachabilityResponse() {
            id_ = 0L;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private ReachabilityResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            // The null registry check happens before any bytes are read, as in the request
            // parsers.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownFieldProto3(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 8 is the id. Tag 18 = (2 << 3) | 2 below is the length-delimited
                        // fault.
                        case 8: {

                            id_ = input.readUInt64();
                            break;
                        }
                        case 18: {
                            // A second occurrence of field 2 merges into the first rather than
                            // replacing it.
                            Common.Fault.Builder subBuilder = null;
                            if (error_ != null) {
                                subBuilder = error_.toBuilder();
                            }
                            error_ = input.readMessage(Common.Fault.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(error_);
                                error_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partially read response travels with the exception.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // Unknown fields are finalised on both success and failure.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Index 3 in the file descriptor's message list.
            return Observation.internal_static_protocol_ReachabilityResponse_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Observation.internal_static_protocol_ReachabilityResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ReachabilityResponse.class, ReachabilityResponse.Builder.class);
        }

        /**
         * Constants used by hashCode; the wire format uses literal numbers.
         */
        public static final int ID_FIELD_NUMBER = 1;
        private long id_;

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        public long getId() {
            return id_;
        }

        public static final int ERROR_FIELD_NUMBER = 2;
        private Common.Fault error_;

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        public boolean hasError() {
            // Presence by nullness, so a set-but-empty fault still counts as present.
            return error_ != null;
        }

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        public Common.Fault getError() {
            // An unset error reads as Fault's default instance, never null.
            return error_ == null ? Common.Fault.getDefaultInstance() : error_;
        }

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        public Common.FaultOrBuilder getErrorOrBuilder() {
            return getError();
        }

        private byte memoizedIsInitialized = -1;

        /**
         * No required fields, so this resolves to true and caches it.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Omits an id of 0.
            if (id_ != 0L) {
                output.writeUInt64(1, id_);
            }
            // Presence decides, not content. An empty fault is still written as tag 18 with length
            // 0; for example, setError(Fault.getDefaultInstance()) costs 2 bytes.
            if (error_ != null) {
                output.writeMessage(2, getError());
            }
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            // For example, id = 1 with no error is 1 tag byte + 1 varint byte = 2.
            size = 0;
            if (id_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(1, id_);
            }
            if (error_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(2, getError());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ReachabilityResponse)) {
                return super.equals(obj);
            }
            ReachabilityResponse other = (ReachabilityResponse) obj;

            // Id by value, error by presence and then content, unknown fields last.
            boolean result = true;
            result = result && (getId()
                    == other.getId());
            // An unset error is unequal to a set default error, even though both read back the
            // same.
            result = result && (hasError() == other.hasError());
            if (hasError()) {
                result = result && getError()
                        .equals(other.getError());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Same mixing scheme as the requests. The error contributes only when present.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getId());
            // Skipping an absent error matches equals, which ignores contents when neither side
            // has one.
            if (hasError()) {
                hash = (37 * hash) + ERROR_FIELD_NUMBER;
                hash = (53 * hash) + getError().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * All byte-based overloads delegate to PARSER.
         */
        public static ReachabilityResponse parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ReachabilityResponse parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ReachabilityResponse parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ReachabilityResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ReachabilityResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ReachabilityResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream IOExceptions pass through unwrapped.
         */
        public static ReachabilityResponse parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ReachabilityResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Length-prefixed reading; returns null at a clean end of stream.
         */
        public static ReachabilityResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ReachabilityResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ReachabilityResponse parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ReachabilityResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public ReachabilityResponse.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ReachabilityResponse.Builder newBuilder() {
            // A fresh empty builder, since the default instance skips the merge.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ReachabilityResponse.Builder newBuilder(ReachabilityResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public ReachabilityResponse.Builder toBuilder() {
            // Copies non-default values from this instance into a new builder.
            return this == DEFAULT_INSTANCE
                    ? new ReachabilityResponse.Builder() : new ReachabilityResponse.Builder().mergeFrom(this);
        }

        @Override
        protected ReachabilityResponse.Builder newBuilderForType(
                BuilderParent parent) {
            ReachabilityResponse.Builder builder = new ReachabilityResponse.Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code protocol.ReachabilityResponse}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<ReachabilityResponse.Builder> implements
                ReachabilityResponseOrBuilder {
            /**
             * Builder for ReachabilityResponse. error follows the plain-value-or-field-builder
             * rule of the other builders.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Observation.internal_static_protocol_ReachabilityResponse_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Observation.internal_static_protocol_ReachabilityResponse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ReachabilityResponse.class, ReachabilityResponse.Builder.class);
            }

            // Construct using ReachabilityResponse.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                }
            }

            public ReachabilityResponse.Builder clear() {
                // Resets the id to 0 and drops any error field builder, detaching fault builders
                // handed out earlier.
                super.clear();
                id_ = 0L;

                if (errorBuilder_ == null) {
                    error_ = null;
                } else {
                    error_ = null;
                    errorBuilder_ = null;
                }
                return this;
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Observation.internal_static_protocol_ReachabilityResponse_descriptor;
            }

            public ReachabilityResponse getDefaultInstanceForType() {
                return ReachabilityResponse.getDefaultInstance();
            }

            public ReachabilityResponse build() {
                // Never throws here, since isInitialized is always true.
                ReachabilityResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ReachabilityResponse buildPartial() {
                // A present error field builder is built now, so the message holds its own
                // snapshot.
                ReachabilityResponse result = new ReachabilityResponse(this);
                result.id_ = id_;
                if (errorBuilder_ == null) {
                    result.error_ = error_;
                } else {
                    result.error_ = errorBuilder_.build();
                }
                onBuilt();
                return result;
            }

            public ReachabilityResponse.Builder clone() {
                return super.clone();
            }

            public ReachabilityResponse.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public ReachabilityResponse.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ReachabilityResponse.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ReachabilityResponse.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ReachabilityResponse.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public ReachabilityResponse.Builder mergeFrom(Message other) {
                // Typed merge for the same class, descriptor-driven merge otherwise.
                if (other instanceof ReachabilityResponse) {
                    return mergeFrom((ReachabilityResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ReachabilityResponse.Builder mergeFrom(ReachabilityResponse other) {
                // Merging a response with id 0 keeps the current id, and an incoming error merges
                // into any existing one.
                if (other == ReachabilityResponse.getDefaultInstance()) return this;
                if (other.getId() != 0L) {
                    setId(other.getId());
                }
                // Merges the fault recursively rather than replacing it.
                if (other.hasError()) {
                    mergeError(other.getError());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public ReachabilityResponse.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ReachabilityResponse parsedMessage = null;
                try {
                    // Parsed fields are layered on the current state; on failure, the partial
                    // response is merged by the finally block.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Recovers the fields read before the error.
                    parsedMessage = (ReachabilityResponse) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private long id_;

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public long getId() {
                return id_;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ReachabilityResponse.Builder setId(long value) {

                // Any long is accepted, unsigned on the wire.
                id_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ReachabilityResponse.Builder clearId() {

                id_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Holds the fault until a nested field builder is requested; after that it stays null.
             */
            private Common.Fault error_ = null;
            private SingleFieldBuilderV3<
                    Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder> errorBuilder_;

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public boolean hasError() {
                // A live errorBuilder_ counts as present even if nothing was set through it.
                return errorBuilder_ != null || error_ != null;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public Common.Fault getError() {
                // Reads the plain value or default, or builds from the field builder.
                if (errorBuilder_ == null) {
                    return error_ == null ? Common.Fault.getDefaultInstance() : error_;
                } else {
                    return errorBuilder_.getMessage();
                }
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ReachabilityResponse.Builder setError(Common.Fault value) {
                // Null is rejected on the plain path.
                if (errorBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    error_ = value;
                    onChanged();
                } else {
                    errorBuilder_.setMessage(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ReachabilityResponse.Builder setError(
                    Common.Fault.Builder builderForValue) {
                // Snapshot of builderForValue taken at this call.
                if (errorBuilder_ == null) {
                    error_ = builderForValue.build();
                    onChanged();
                } else {
                    errorBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ReachabilityResponse.Builder mergeError(Common.Fault value) {
                // With an existing fault, fields set in value override a copy of it; with none,
                // value is adopted directly.
                if (errorBuilder_ == null) {
                    if (error_ != null) {
                        error_ =
                                Common.Fault.newBuilder(error_).mergeFrom(value).buildPartial();
                    } else {
                        error_ = value;
                    }
                    onChanged();
                } else {
                    errorBuilder_.mergeFrom(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ReachabilityResponse.Builder clearError() {
                // Drops any field builder, so the error becomes absent.
                if (errorBuilder_ == null) {
                    error_ = null;
                    onChanged();
                } else {
                    error_ = null;
                    errorBuilder_ = null;
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public Common.Fault.Builder getErrorBuilder() {

                // Marks this builder changed, because edits through the returned builder bypass
                // the setters.
                onChanged();
                return getErrorFieldBuilder().getBuilder();
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public Common.FaultOrBuilder getErrorOrBuilder() {
                // Reads without creating a field builder.
                if (errorBuilder_ != null) {
                    return errorBuilder_.getMessageOrBuilder();
                } else {
                    return error_ == null ?
                            Common.Fault.getDefaultInstance() : error_;
                }
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            private SingleFieldBuilderV3<
                    Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder>
            getErrorFieldBuilder() {
                if (errorBuilder_ == null) {
                    // Seeded from getError before error_ is nulled below.
                    errorBuilder_ = new SingleFieldBuilderV3<
                            Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder>(
                            getError(),
                            getParentForChildren(),
                            isClean());
                    // After this, errorBuilder_ is the only source for field 2.
                    error_ = null;
                }
                return errorBuilder_;
            }

            public final ReachabilityResponse.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces rather than merges the unknown fields.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final ReachabilityResponse.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        private static final ReachabilityResponse DEFAULT_INSTANCE;

        static {
            // Shared all-default response, recognised by identity.
            DEFAULT_INSTANCE = new ReachabilityResponse();
        }

        public static ReachabilityResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ReachabilityResponse>
                PARSER = new AbstractParser<ReachabilityResponse>() {
            public ReachabilityResponse parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Runs the stream constructor for every parse of this type.
                return new ReachabilityResponse(input, extensionRegistry);
            }
        };

        /**
         * Static access to this type's PARSER.
         */
        public static Parser<ReachabilityResponse> parser() {
            return PARSER;
        }

        @Override
        public Parser<ReachabilityResponse> getParserForType() {
            return PARSER;
        }

        public ReachabilityResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by ObservationResponse and its Builder. It has the same
     * id-plus-optional-Fault shape as ReachabilityResponse but is a separate type with its own
     * descriptor.
     */
    public interface ObservationResponseOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        long getId();

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        boolean hasError();

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        Common.Fault getError();

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        Common.FaultOrBuilder getErrorOrBuilder();
    }

    /**
     * Protobuf type {@code protocol.ObservationResponse}
     */
    public static final class ObservationResponse extends
            GeneratedMessageV3 implements
            ObservationResponseOrBuilder {

        /**
         * Two fields: id (field 1) and error (field 2, a Common.Fault). Index 1 in the file
         * descriptor, although declared last among the four messages.
         */
        private static final long serialVersionUID = 0L;

        // Use ObservationResponse.newBuilder() to construct.
        private ObservationResponse(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Only id gets an explicit default. A null error_ means absent.
         */
        private ObservationResponse() {
            id_ = 0L;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private ObservationResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownFieldProto3(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 8 = (1 << 3) | 0 is the id; tag 18 below is the length-delimited
                        // fault.
                        case 8: {

                            id_ = input.readUInt64();
                            break;
                        }
                        case 18: {
                            // A second occurrence of the fault merges into the first.
                            Common.Fault.Builder subBuilder = null;
                            if (error_ != null) {
                                subBuilder = error_.toBuilder();
                            }
                            error_ = input.readMessage(Common.Fault.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(error_);
                                error_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Carries the partial response so a builder can keep what was read.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // Finalised even when the parse fails, so the partial message is complete in form.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Index 1 in the file descriptor's message list.
            return Observation.internal_static_protocol_ObservationResponse_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Observation.internal_static_protocol_ObservationResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ObservationResponse.class, ObservationResponse.Builder.class);
        }

        /**
         * Constants used by hashCode; the wire format uses literals.
         */
        public static final int ID_FIELD_NUMBER = 1;
        private long id_;

        /**
         * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
         */
        public long getId() {
            return id_;
        }

        public static final int ERROR_FIELD_NUMBER = 2;
        private Common.Fault error_;

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        public boolean hasError() {
            // Presence by nullness.
            return error_ != null;
        }

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        public Common.Fault getError() {
            // Never null; an unset error reads as Fault's default instance.
            return error_ == null ? Common.Fault.getDefaultInstance() : error_;
        }

        /**
         * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
         */
        public Common.FaultOrBuilder getErrorOrBuilder() {
            return getError();
        }

        private byte memoizedIsInitialized = -1;

        /**
         * No required fields, so this always ends up true.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // A zero id is omitted.
            if (id_ != 0L) {
                output.writeUInt64(1, id_);
            }
            // Written whenever set, even if empty; an empty fault costs 2 bytes (tag plus zero
            // length).
            if (error_ != null) {
                output.writeMessage(2, getError());
            }
            // Unknown fields go after the known ones.
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            // For example, id = 300 with no error costs 1 tag byte + 2 varint bytes = 3.
            size = 0;
            if (id_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(1, id_);
            }
            if (error_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(2, getError());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ObservationResponse)) {
                return super.equals(obj);
            }
            ObservationResponse other = (ObservationResponse) obj;

            // Id by value, error by presence and then content, unknown fields last.
            boolean result = true;
            result = result && (getId()
                    == other.getId());
            result = result && (hasError() == other.hasError());
            if (hasError()) {
                result = result && getError()
                        .equals(other.getError());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Same mixing scheme as the other messages; the error contributes only when present.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getId());
            if (hasError()) {
                hash = (37 * hash) + ERROR_FIELD_NUMBER;
                hash = (53 * hash) + getError().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * All byte-based overloads go through PARSER.
         */
        public static ObservationResponse parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ObservationResponse parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ObservationResponse parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ObservationResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ObservationResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ObservationResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream IOExceptions reach the caller unwrapped.
         */
        public static ObservationResponse parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ObservationResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Length-prefixed reading for back-to-back messages; returns null at a clean end of
         * stream.
         */
        public static ObservationResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ObservationResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ObservationResponse parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ObservationResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public ObservationResponse.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ObservationResponse.Builder newBuilder() {
            // A fresh empty builder through the default instance.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ObservationResponse.Builder newBuilder(ObservationResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public ObservationResponse.Builder toBuilder() {
            // Skips the copy for the default instance; otherwise merges this instance's
            // non-default values.
            return this == DEFAULT_INSTANCE
                    ? new ObservationResponse.Builder() : new ObservationResponse.Builder().mergeFrom(this);
        }

        @Override
        protected ObservationResponse.Builder newBuilderForType(
                BuilderParent parent) {
            ObservationResponse.Builder builder = new ObservationResponse.Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code protocol.ObservationResponse}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<ObservationResponse.Builder> implements
                ObservationResponseOrBuilder {
            /**
             * Builder for ObservationResponse, with the same plain-value-or-field-builder handling
             * of the error field.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Observation.internal_static_protocol_ObservationResponse_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Observation.internal_static_protocol_ObservationResponse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ObservationResponse.class, ObservationResponse.Builder.class);
            }

            // Construct using ObservationResponse.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                }
            }

            public ObservationResponse.Builder clear() {
                // Resets the id and drops any error field builder.
                super.clear();
                id_ = 0L;

                if (errorBuilder_ == null) {
                    error_ = null;
                } else {
                    error_ = null;
                    errorBuilder_ = null;
                }
                return this;
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Observation.internal_static_protocol_ObservationResponse_descriptor;
            }

            public ObservationResponse getDefaultInstanceForType() {
                return ObservationResponse.getDefaultInstance();
            }

            public ObservationResponse build() {
                // Never throws here, since isInitialized is always true.
                ObservationResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ObservationResponse buildPartial() {
                // Builds a present error field builder so the message gets a snapshot.
                ObservationResponse result = new ObservationResponse(this);
                result.id_ = id_;
                if (errorBuilder_ == null) {
                    result.error_ = error_;
                } else {
                    result.error_ = errorBuilder_.build();
                }
                onBuilt();
                return result;
            }

            public ObservationResponse.Builder clone() {
                return super.clone();
            }

            public ObservationResponse.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public ObservationResponse.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ObservationResponse.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ObservationResponse.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ObservationResponse.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public ObservationResponse.Builder mergeFrom(Message other) {
                // Typed merge for the same class, base-class merge otherwise.
                if (other instanceof ObservationResponse) {
                    return mergeFrom((ObservationResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ObservationResponse.Builder mergeFrom(ObservationResponse other) {
                // Merging the default instance is a no-op.
                if (other == ObservationResponse.getDefaultInstance()) return this;
                if (other.getId() != 0L) {
                    setId(other.getId());
                }
                // The fault merges recursively; a zero id above was not copied.
                if (other.hasError()) {
                    mergeError(other.getError());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public ObservationResponse.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ObservationResponse parsedMessage = null;
                try {
                    // Merges the parsed response; on failure, the partial result is merged before
                    // the exception leaves.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ObservationResponse) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private long id_;

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public long getId() {
                return id_;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ObservationResponse.Builder setId(long value) {

                // No range check; treated as unsigned 64-bit on the wire.
                id_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>uint64 id = 1 [(.gogoproto.customname) = "ID"];</code>
             */
            public ObservationResponse.Builder clearId() {

                id_ = 0L;
                onChanged();
                return this;
            }

            private Common.Fault error_ = null;
            private SingleFieldBuilderV3<
                    Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder> errorBuilder_;

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public boolean hasError() {
                // A live errorBuilder_ counts as present.
                return errorBuilder_ != null || error_ != null;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public Common.Fault getError() {
                if (errorBuilder_ == null) {
                    return error_ == null ? Common.Fault.getDefaultInstance() : error_;
                } else {
                    return errorBuilder_.getMessage();
                }
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ObservationResponse.Builder setError(Common.Fault value) {
                // Null is rejected on the plain path; otherwise the value goes to the field
                // builder.
                if (errorBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    error_ = value;
                    onChanged();
                } else {
                    errorBuilder_.setMessage(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ObservationResponse.Builder setError(
                    Common.Fault.Builder builderForValue) {
                // Builds a snapshot from builderForValue at call time.
                if (errorBuilder_ == null) {
                    error_ = builderForValue.build();
                    onChanged();
                } else {
                    errorBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ObservationResponse.Builder mergeError(Common.Fault value) {
                // Merges into an existing fault or adopts value when none is set.
                if (errorBuilder_ == null) {
                    if (error_ != null) {
                        error_ =
                                Common.Fault.newBuilder(error_).mergeFrom(value).buildPartial();
                    } else {
                        error_ = value;
                    }
                    onChanged();
                } else {
                    errorBuilder_.mergeFrom(value);
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public ObservationResponse.Builder clearError() {
                // Drops any field builder, so the error becomes absent.
                if (errorBuilder_ == null) {
                    error_ = null;
                    onChanged();
                } else {
                    error_ = null;
                    errorBuilder_ = null;
                }

                return this;
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public Common.Fault.Builder getErrorBuilder() {

                // Marks this builder changed before exposing the nested fault builder.
                onChanged();
                return getErrorFieldBuilder().getBuilder();
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            public Common.FaultOrBuilder getErrorOrBuilder() {
                if (errorBuilder_ != null) {
                    return errorBuilder_.getMessageOrBuilder();
                } else {
                    return error_ == null ?
                            Common.Fault.getDefaultInstance() : error_;
                }
            }

            /**
             * <code>.protocol.Fault error = 2 [(.gogoproto.customname) = "Error"];</code>
             */
            private SingleFieldBuilderV3<
                    Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder>
            getErrorFieldBuilder() {
                if (errorBuilder_ == null) {
                    // Seeded from getError, which still sees error_ because it is nulled only
                    // afterwards.
                    errorBuilder_ = new SingleFieldBuilderV3<
                            Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder>(
                            getError(),
                            getParentForChildren(),
                            isClean());
                    // From here on, errorBuilder_ is the single source for field 2.
                    error_ = null;
                }
                return errorBuilder_;
            }

            public final ObservationResponse.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces rather than merges the unknown fields.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final ObservationResponse.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        private static final ObservationResponse DEFAULT_INSTANCE;

        static {
            // Created once; used for identity checks in mergeFrom and toBuilder.
            DEFAULT_INSTANCE = new ObservationResponse();
        }

        public static ObservationResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ObservationResponse>
                PARSER = new AbstractParser<ObservationResponse>() {
            // Every parse of this type runs the stream constructor here.
            public ObservationResponse parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ObservationResponse(input, extensionRegistry);
            }
        };

        public static Parser<ObservationResponse> parser() {
            return PARSER;
        }

        @Override
        public Parser<ObservationResponse> getParserForType() {
            return PARSER;
        }

        public ObservationResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Per-message descriptors and accessor tables, filled once by the static initialiser below and
     * read by each nested class's getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_protocol_ObservationRequest_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_protocol_ObservationRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_ObservationResponse_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_protocol_ObservationResponse_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_ReachabilityRequest_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_protocol_ReachabilityRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_ReachabilityResponse_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_protocol_ReachabilityResponse_fieldAccessorTable;

    /**
     * Returns the file descriptor stored by the assigner during static initialisation.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Not final, because it is assigned inside the assigner callback rather than directly in the
     * initialiser.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // The serialized schema descriptor, split into string chunks. It is passed through
        // unchanged and must agree with the classes above, field for field.
        String[] descriptorData = {
                "\n\021observation.proto\022\010protocol\032-github.co" +
                        "m/gogo/protobuf/gogoproto/gogo.proto\032\014co" +
                        "mmon.proto\032\013model.proto\"\250\002\n\022ObservationR" +
                        "equest\022\022\n\002id\030\001 \001(\004B\006\342\336\037\002ID\022W\n\tdevice_id\030" +
                        "\002 \001(\004BD\342\336\037\010DeviceID\372\336\037\036github.com/currant" +
                        "labs/hazy.ID\352\336\037\022deviceId,omitempty\0222\n\013mac" +
                        "_address\030\003 \001(\0132\024.protocol.MACAddressB\007\342\336" +
                        "\037\003MAC\022 \n\007payload\030\004 \001(\014B\017\342\336\037\007Payload\310\336\037\001\0225" +
                        "\n\ttimestamp\030\005 \001(\0132\023.protocol.TimestampB\r" +
                        "\342\336\037\tTimestamp\022\030\n\005local\030\006 \001(\010B\t\342\336\037\005Local\"" +
                        "T\n\023ObservationResponse\022\022\n\002id\030\001 \001(\004B\006\342\336\037\002" +
                        "ID\022)\n\005error\030\002 \001(\0132\017.protocol.FaultB\t\342\336\037" +
                        "\005Error\"\315\004\n\023ReachabilityRequest\022\022\n\002id\030\001 \001" +
                        "(\004B\006\342\336\037\002ID\022W\n\tdevice_id\030\002 \001(\004BD\342\336\037\010Devic" +
                        "eID\372\336\037\036github.com/currantlabs/hazy.ID\352\336\037" +
                        "\022deviceId,omitempty\0222\n\013mac_address\030\003 \001(\0132" +
                        "\024.protocol.MACAddressB\007\342\336\037\003MAC\022>\n\014reachab" +
                        "ility\030\004 \001(\0162\026.protocol.ReachabilityB\020\342\336\037" +
                        "\014Reachability\0225\n\ttimestamp\030\005 \001(\0132\023.protoc" +
                        "ol.TimestampB\r\342\336\037\tTimestamp\022]\n\013location_i" +
                        "d\030\006 \001(\004BH\342\336\037\nLocationID\372\336\037\036github.com/cur" +
                        "rantlabs/hazy.ID\352\336\037\024locationId,omitempty\022" +
                        "<\n\010local_id\030\007 \001(\rB*\342\336\037\007LocalID\372\336\037\006uint16\352" +
                        "\336\037\021localId,omitempty\022g\n\033device_configurati" +
                        "on_status\030\010 \001(\0162#.protocol.DeviceConfigu" +
                        "rationStatusB\035\342\336\037\031DeviceConfigurationStat" +
                        "us\022\030\n\005local\030\t \001(\010B\t\342\336\037\005Local\"U\n\024Reachabil" +
                        "ityResponse\022\022\n\002id\030\001 \001(\004B\006\342\336\037\002ID\022)\n\005error\030" +
                        "\002 \001(\0132\017.protocol.FaultB\t\342\336\037\005ErrorB=\n\024com." +
                        "currant.protocolZ\037github.com/currantlabs" +
                        "/protocol\242\002\003CURb\006proto3"
        };
        // Callback that receives the built FileDescriptor. Storing it in descriptor is what makes
        // getDescriptor() usable on the lines that follow.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        // Returning null supplies no extension registry at this stage. The
                        // gogoproto options are applied afterwards with the registry built below.
                        return null;
                    }
                };
        // Builds the FileDescriptor from the serialized data plus the descriptors it depends on.
        // Calling each dependency's getDescriptor here forces those classes to initialise first.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                GoGoProtos.getDescriptor(),
                                Common.getDescriptor(),
                                Model.getDescriptor(),
                        }, assigner);
        // Message types are indexed in schema order: 0 ObservationRequest, 1 ObservationResponse,
        // 2 ReachabilityRequest, 3 ReachabilityResponse. This is not the order of the nested
        // classes above, so a wrong index would bind a class to another message's descriptor.
        internal_static_protocol_ObservationRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Stems are camel-cased field names in field-number order. Each must match a get/set
        // method stem on the message and its Builder, such as MacAddress for getMacAddress.
        internal_static_protocol_ObservationRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_ObservationRequest_descriptor,
                new String[]{"Id", "DeviceId", "MacAddress", "Payload", "Timestamp", "Local",});
        // Index 1 is the response paired with ObservationRequest: id and error.
        internal_static_protocol_ObservationResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_protocol_ObservationResponse_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_ObservationResponse_descriptor,
                new String[]{"Id", "Error",});
        // Index 2 has nine fields, so its accessor table lists nine stems in field-number order.
        internal_static_protocol_ReachabilityRequest_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // The enum stems Reachability and DeviceConfigurationStatus match the typed enum accessors
        // on the request and its Builder.
        internal_static_protocol_ReachabilityRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_ReachabilityRequest_descriptor,
                new String[]{"Id", "DeviceId", "MacAddress", "Reachability", "Timestamp", "LocationId", "LocalId", "DeviceConfigurationStatus", "Local",});
        // Index 3 has the same two stems as index 1 but its own descriptor.
        internal_static_protocol_ReachabilityResponse_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_protocol_ReachabilityResponse_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_protocol_ReachabilityResponse_descriptor,
                new String[]{"Id", "Error",});
        // Collects the four gogoproto options this schema uses, so their values can be read from
        // the descriptor as typed extensions.
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(GoGoProtos.casttype);
        registry.add(GoGoProtos.customname);
        registry.add(GoGoProtos.jsontag);
        registry.add(GoGoProtos.nullable);
        // Re-reads the descriptor's options with that registry, so the gogoproto options are
        // recognised instead of being left as unknown fields.
        Descriptors.FileDescriptor
                .internalUpdateFileDescriptor(descriptor, registry);
        // Touches each dependency's descriptor so their static initialisers have run before any
        // message here is used.
        GoGoProtos.getDescriptor();
        Common.getDescriptor();
        Model.getDescriptor();
    }

}
