package com.veldanex.protocol;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Hardware {

    private Hardware() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    private static Descriptors.FileDescriptor descriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static final Descriptors.Descriptor
            internal_static_protocol_HardwareRequest_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_HardwareRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_HardwareResponse_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_HardwareResponse_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_UpdateHardwareSoftwareRequest_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_UpdateHardwareSoftwareRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protocol_UpdateHardwareSoftwareResponse_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_UpdateHardwareSoftwareResponse_fieldAccessorTable;

    static {
        String[] descriptorData = {"\n\u000Ehardware.proto\u0012\bprotocol\u001A-github.co" +
                "m/gogo/protobuf/gogoproto/gogo.proto\u001A\fcommon" +
                ".proto\u001A\u000Bmodel.proto\"V\n\u000FHardwareRequest\u0012C\n\u0006update\u0018" +
                "\u0003 \u0001(\u000B2\'.protocol.UpdateHardwareSof" +
                "twareRequestB\n\u00E2Þ\u001F\u0006Update\"X\n\u0010HardwareRes" +
                "ponse\u0012D\n\u0006update\u0018\u0003 \u0001(\u000B2(.protocol.Upd" +
                "ateHardwareSoftwareResponseB\n\u00E2Þ\u001F\u0006Upd" +
                "ate\"È\u0001\n\u001DUpdateHardwareSoftwareReques" +
                "t\u0012]\n\u000Bhardware_id\u0018\u0001 \u0001(\u0004BH\u00E2Þ\u001F\nHard" +
                "wareID\u00FAÞ\u001F\u001Egithub.com/examplecorp/haz" +
                "y.ID\u00EAÞ\u001F\u0014hardwareId,omitempty\u0012H\n\bsoftware" +
                "\u0018\u0002 \u0003(\u000B2\u0012.protocol.SoftwareB\"\u00E2Þ\u001F\bSoftwar" +
                "e\u00EAÞ\u001F\u0012software,omitempty\"¨\u0001\n\u001EUpdateHardwar" +
                "eSoftwareResponse\u0012<\n\u0005error\u0018\u0001 \u0001(\u000B2\u000F.pr" +
                "otocol.FaultB\u001C\u00E2Þ\u001F\u0005Error\u00EAÞ\u001F\u000Ferror,omitemp" +
                "ty\u0012H\n\bhardware\u0018\u0002 \u0001(\u000B2\u0012.protocol.Hardwa" +
                "reB\"\u00E2Þ\u001F\bHardware\u00EAÞ\u001F\u0012hardware,omitemptyB=\n\u0014c" +
                "om.currant.protocolZ\u001Fgithub.com/examplec" +
                "orp/protocol\u00A2\u0002\u0003CURb\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor[] dependencies = new Descriptors.FileDescriptor[]{
                GoGoProtos.getDescriptor(), Common.getDescriptor(),
                Model.getDescriptor()
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                dependencies, assigner);
        internal_static_protocol_HardwareRequest_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_protocol_HardwareRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_HardwareRequest_descriptor, new String[]{"Update",});
        internal_static_protocol_HardwareResponse_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_protocol_HardwareResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_HardwareResponse_descriptor, new String[]{"Update",});
        internal_static_protocol_UpdateHardwareSoftwareRequest_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_protocol_UpdateHardwareSoftwareRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_UpdateHardwareSoftwareRequest_descriptor, new String[]{"HardwareId", "Software",});
        internal_static_protocol_UpdateHardwareSoftwareResponse_descriptor = getDescriptor().getMessageTypes().get(3);
        internal_static_protocol_UpdateHardwareSoftwareResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_UpdateHardwareSoftwareResponse_descriptor, new String[]{"Error", "Hardware",});
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(GoGoProtos.casttype);
        registry.add(GoGoProtos.customname);
        registry.add(GoGoProtos.jsontag);
        Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
        GoGoProtos.getDescriptor();
        Common.getDescriptor();
        Model.getDescriptor();
    }

    public interface HardwareResponseOrBuilder extends
            MessageOrBuilder {

        boolean hasUpdate();

        UpdateHardwareSoftwareResponse getUpdate();

        UpdateHardwareSoftwareResponseOrBuilder getUpdateOrBuilder();
    }

    public static final class HardwareResponse extends
            GeneratedMessageV3 implements HardwareResponseOrBuilder {
        public static final int UPDATE_FIELD_NUMBER = 3;
        private static final long serialVersionUID = 0L;
        private static final HardwareResponse DEFAULT_INSTANCE;
        private static final Parser<HardwareResponse> PARSER;

        static {
            DEFAULT_INSTANCE = new HardwareResponse();
            PARSER = new AbstractParser<HardwareResponse>() {
                public HardwareResponse parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new HardwareResponse(input,
                            extensionRegistry);
                }
            };
        }

        private byte memoizedIsInitialized = -1;
        private UpdateHardwareSoftwareResponse update_;

        private HardwareResponse(
                GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private HardwareResponse() {
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        private HardwareResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }

            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();

            boolean done = false;

            try {
                while (!done) {
                    int tag = input.readTag();

                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 26:

                            UpdateHardwareSoftwareResponse.Builder subBuilder = null;

                            if (update_ != null) {
                                subBuilder = update_.toBuilder();
                            }

                            update_ =
                                    input.readMessage(UpdateHardwareSoftwareResponse.parser(), extensionRegistry);

                            if (subBuilder != null) {
                                subBuilder.mergeFrom(update_);
                                update_ = subBuilder.buildPartial();
                            }

                            break;

                        default:
                            if (!parseUnknownFieldProto3(input,
                                    unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }

        }

        public static final
        Descriptors.Descriptor getDescriptor() {
            return Hardware.internal_static_protocol_HardwareResponse_descriptor;
        }

        protected
        FieldAccessorTable internalGetFieldAccessorTable() {
            return Hardware.internal_static_protocol_HardwareResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Hardware.HardwareResponse.class, Hardware.HardwareResponse.Builder.class);
        }

        public boolean hasUpdate() {
            return update_ != null;
        }

        public UpdateHardwareSoftwareResponse getUpdate() {
            return update_ == null ? UpdateHardwareSoftwareResponse.getDefaultInstance() : update_;
        }

        public UpdateHardwareSoftwareResponseOrBuilder getUpdateOrBuilder() {
            return getUpdate();
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (update_ != null) {
                output.writeMessage(3, getUpdate());
            }
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (update_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(3, getUpdate());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Hardware.HardwareResponse)) {
                return super.equals(obj);
            }
            Hardware.HardwareResponse other = (Hardware.HardwareResponse) obj;

            boolean result = true;
            result = result && (hasUpdate() == other.hasUpdate());
            if (hasUpdate()) {
                result = result && getUpdate()
                        .equals(other.getUpdate());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 779 + getDescriptor().hashCode();
            if (hasUpdate()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getUpdate().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static Hardware.HardwareResponse parseFrom(java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.HardwareResponse parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.HardwareResponse parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.HardwareResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.HardwareResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.HardwareResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.HardwareResponse parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.HardwareResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.HardwareResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static Hardware.HardwareResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.HardwareResponse parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.HardwareResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Hardware.HardwareResponse.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Hardware.HardwareResponse.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Hardware.HardwareResponse.Builder newBuilder(Hardware.HardwareResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Hardware.HardwareResponse.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Hardware.HardwareResponse.Builder() : new Hardware.HardwareResponse.Builder().mergeFrom(this);
        }

        protected Hardware.HardwareResponse.Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            return new Hardware.HardwareResponse.Builder(parent);
        }

        public static Hardware.HardwareResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Hardware.HardwareResponse> parser() {
            return PARSER;
        }

        public Parser<Hardware.HardwareResponse> getParserForType() {
            return PARSER;
        }

        public Hardware.HardwareResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends
                GeneratedMessageV3.Builder<Hardware.HardwareResponse.Builder> implements
                HardwareResponseOrBuilder {
            private SingleFieldBuilderV3<UpdateHardwareSoftwareResponse, UpdateHardwareSoftwareResponse.Builder, UpdateHardwareSoftwareResponseOrBuilder> updateBuilder_;
            private UpdateHardwareSoftwareResponse update_ = null;

            public static final
            Descriptors.Descriptor getDescriptor() {
                return Hardware.internal_static_protocol_HardwareResponse_descriptor;
            }

            protected
            FieldAccessorTable internalGetFieldAccessorTable() {
                return Hardware.internal_static_protocol_HardwareResponse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Hardware.HardwareResponse.class, Hardware.HardwareResponse.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (Hardware.HardwareResponse.alwaysUseFieldBuilders) {
                }
            }

            public Hardware.HardwareResponse.Builder clear() {
                super.clear();
                if (updateBuilder_ == null) {
                    update_ = null;
                } else {
                    update_ = null;
                    updateBuilder_ = null;
                }
                return this;
            }

            public
            Descriptors.Descriptor getDescriptorForType() {
                return Hardware.internal_static_protocol_HardwareResponse_descriptor;
            }

            public Hardware.HardwareResponse getDefaultInstanceForType() {
                return Hardware.HardwareResponse.getDefaultInstance();
            }

            public Hardware.HardwareResponse build() {
                Hardware.HardwareResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Hardware.HardwareResponse buildPartial() {
                Hardware.HardwareResponse result = new Hardware.HardwareResponse(this);
                if (updateBuilder_ == null) {
                    result.update_ = update_;
                } else {
                    result.update_ = updateBuilder_.build();
                }
                onBuilt();
                return result;
            }

            public Hardware.HardwareResponse.Builder clone() {
                return super.clone();
            }

            public Hardware.HardwareResponse.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public Hardware.HardwareResponse.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public Hardware.HardwareResponse.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public Hardware.HardwareResponse.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public Hardware.HardwareResponse.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public Hardware.HardwareResponse.Builder mergeFrom(Message other) {
                if (other instanceof Hardware.HardwareResponse) {
                    return mergeFrom((Hardware.HardwareResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Hardware.HardwareResponse.Builder mergeFrom(Hardware.HardwareResponse other) {
                if (other == Hardware.HardwareResponse.getDefaultInstance()) {
                    return this;
                }
                if (other.hasUpdate()) {
                    mergeUpdate(other.getUpdate());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Hardware.HardwareResponse.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Hardware.HardwareResponse parsedMessage = null;
                try {
                    parsedMessage = Hardware.HardwareResponse.PARSER.parsePartialFrom(input,
                            extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Hardware.HardwareResponse) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasUpdate() {
                return updateBuilder_ != null || update_ != null;
            }

            public UpdateHardwareSoftwareResponse getUpdate() {
                if (updateBuilder_ == null) {
                    return update_ == null ? UpdateHardwareSoftwareResponse.getDefaultInstance() : update_;
                } else {
                    return updateBuilder_.getMessage();
                }
            }

            public Hardware.HardwareResponse.Builder setUpdate(UpdateHardwareSoftwareResponse value) {
                if (updateBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    update_ = value;
                    onChanged();
                } else {
                    updateBuilder_.setMessage(value);
                }

                return this;
            }

            public Hardware.HardwareResponse.Builder setUpdate(
                    UpdateHardwareSoftwareResponse.Builder builderForValue) {
                if (updateBuilder_ == null) {
                    update_ = builderForValue.build();
                    onChanged();
                } else {
                    updateBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            public Hardware.HardwareResponse.Builder mergeUpdate(UpdateHardwareSoftwareResponse value) {
                if (updateBuilder_ == null) {
                    if (update_ != null) {
                        update_ =
                                UpdateHardwareSoftwareResponse.newBuilder(update_).mergeFrom(value).buildPartial();
                    } else {
                        update_ = value;
                    }
                    onChanged();
                } else {
                    updateBuilder_.mergeFrom(value);
                }

                return this;
            }

            public Hardware.HardwareResponse.Builder clearUpdate() {
                if (updateBuilder_ == null) {
                    update_ = null;
                    onChanged();
                } else {
                    update_ = null;
                    updateBuilder_ = null;
                }

                return this;
            }

            public UpdateHardwareSoftwareResponse.Builder getUpdateBuilder() {

                onChanged();
                return getUpdateFieldBuilder().getBuilder();
            }

            public UpdateHardwareSoftwareResponseOrBuilder getUpdateOrBuilder() {
                if (updateBuilder_ != null) {
                    return updateBuilder_.getMessageOrBuilder();
                } else {
                    return update_ == null ? UpdateHardwareSoftwareResponse.getDefaultInstance() : update_;
                }
            }

            private SingleFieldBuilderV3<UpdateHardwareSoftwareResponse, UpdateHardwareSoftwareResponse.Builder, UpdateHardwareSoftwareResponseOrBuilder> getUpdateFieldBuilder() {
                if (updateBuilder_ == null) {
                    updateBuilder_ =
                            new SingleFieldBuilderV3<UpdateHardwareSoftwareResponse, UpdateHardwareSoftwareResponse.Builder, UpdateHardwareSoftwareResponseOrBuilder>
                                    (getUpdate(),
                                            getParentForChildren(),
                                            isClean());
                    update_ = null;
                }
                return updateBuilder_;
            }

            public final Hardware.HardwareResponse.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final Hardware.HardwareResponse.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface HardwareRequestOrBuilder extends
            MessageOrBuilder {

        boolean hasUpdate();

        UpdateHardwareSoftwareRequest getUpdate();

        UpdateHardwareSoftwareRequestOrBuilder getUpdateOrBuilder();
    }

    public static final class HardwareRequest extends
            GeneratedMessageV3 implements HardwareRequestOrBuilder {
        public static final int UPDATE_FIELD_NUMBER = 3;
        private static final long serialVersionUID = 0L;
        private static final HardwareRequest DEFAULT_INSTANCE;
        private static final Parser<HardwareRequest> PARSER;

        static {
            DEFAULT_INSTANCE = new HardwareRequest();
            PARSER = new AbstractParser<HardwareRequest>() {
                public HardwareRequest parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new HardwareRequest(input,
                            extensionRegistry);
                }
            };
        }

        private byte memoizedIsInitialized = -1;
        private UpdateHardwareSoftwareRequest update_;

        private HardwareRequest(
                GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private HardwareRequest() {
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        private HardwareRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }

            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();

            boolean done = false;

            try {
                while (!done) {
                    int tag = input.readTag();

                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 26:

                            UpdateHardwareSoftwareRequest.Builder subBuilder = null;

                            if (update_ != null) {
                                subBuilder = update_.toBuilder();
                            }

                            update_ =
                                    input.readMessage(UpdateHardwareSoftwareRequest.parser(), extensionRegistry);

                            if (subBuilder != null) {
                                subBuilder.mergeFrom(update_);
                                update_ = subBuilder.buildPartial();
                            }

                            break;

                        default:
                            if (!parseUnknownFieldProto3(input,
                                    unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }

        }

        public static final
        Descriptors.Descriptor getDescriptor() {
            return Hardware.internal_static_protocol_HardwareRequest_descriptor;
        }

        protected
        FieldAccessorTable internalGetFieldAccessorTable() {
            return Hardware.internal_static_protocol_HardwareRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Hardware.HardwareRequest.class, Hardware.HardwareRequest.Builder.class);
        }

        public boolean hasUpdate() {
            return update_ != null;
        }

        public UpdateHardwareSoftwareRequest getUpdate() {
            return update_ == null ? UpdateHardwareSoftwareRequest.getDefaultInstance() : update_;
        }

        public UpdateHardwareSoftwareRequestOrBuilder getUpdateOrBuilder() {
            return getUpdate();
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (update_ != null) {
                output.writeMessage(3, getUpdate());
            }
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (update_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(3, getUpdate());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Hardware.HardwareRequest)) {
                return super.equals(obj);
            }
            Hardware.HardwareRequest other = (Hardware.HardwareRequest) obj;

            boolean result = true;
            result = result && (hasUpdate() == other.hasUpdate());
            if (hasUpdate()) {
                result = result && getUpdate()
                        .equals(other.getUpdate());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 779 + getDescriptor().hashCode();
            if (hasUpdate()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getUpdate().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static Hardware.HardwareRequest parseFrom(java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.HardwareRequest parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.HardwareRequest parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.HardwareRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.HardwareRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.HardwareRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.HardwareRequest parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.HardwareRequest parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.HardwareRequest parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static Hardware.HardwareRequest parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.HardwareRequest parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.HardwareRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Hardware.HardwareRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Hardware.HardwareRequest.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Hardware.HardwareRequest.Builder newBuilder(Hardware.HardwareRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Hardware.HardwareRequest.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Hardware.HardwareRequest.Builder() : new Hardware.HardwareRequest.Builder().mergeFrom(this);
        }

        protected Hardware.HardwareRequest.Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            return new Hardware.HardwareRequest.Builder(parent);
        }

        public static Hardware.HardwareRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Hardware.HardwareRequest> parser() {
            return PARSER;
        }

        public Parser<Hardware.HardwareRequest> getParserForType() {
            return PARSER;
        }

        public Hardware.HardwareRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends
                GeneratedMessageV3.Builder<Hardware.HardwareRequest.Builder> implements
                HardwareRequestOrBuilder {
            private SingleFieldBuilderV3<UpdateHardwareSoftwareRequest, UpdateHardwareSoftwareRequest.Builder, UpdateHardwareSoftwareRequestOrBuilder> updateBuilder_;
            private UpdateHardwareSoftwareRequest update_ = null;

            public static final
            Descriptors.Descriptor getDescriptor() {
                return Hardware.internal_static_protocol_HardwareRequest_descriptor;
            }

            protected
            FieldAccessorTable internalGetFieldAccessorTable() {
                return Hardware.internal_static_protocol_HardwareRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Hardware.HardwareRequest.class, Hardware.HardwareRequest.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (Hardware.HardwareRequest.alwaysUseFieldBuilders) {
                }
            }

            public Hardware.HardwareRequest.Builder clear() {
                super.clear();
                if (updateBuilder_ == null) {
                    update_ = null;
                } else {
                    update_ = null;
                    updateBuilder_ = null;
                }
                return this;
            }

            public
            Descriptors.Descriptor getDescriptorForType() {
                return Hardware.internal_static_protocol_HardwareRequest_descriptor;
            }

            public Hardware.HardwareRequest getDefaultInstanceForType() {
                return Hardware.HardwareRequest.getDefaultInstance();
            }

            public Hardware.HardwareRequest build() {
                Hardware.HardwareRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Hardware.HardwareRequest buildPartial() {
                Hardware.HardwareRequest result = new Hardware.HardwareRequest(this);
                if (updateBuilder_ == null) {
                    result.update_ = update_;
                } else {
                    result.update_ = updateBuilder_.build();
                }
                onBuilt();
                return result;
            }

            public Hardware.HardwareRequest.Builder clone() {
                return super.clone();
            }

            public Hardware.HardwareRequest.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public Hardware.HardwareRequest.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public Hardware.HardwareRequest.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public Hardware.HardwareRequest.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public Hardware.HardwareRequest.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public Hardware.HardwareRequest.Builder mergeFrom(Message other) {
                if (other instanceof Hardware.HardwareRequest) {
                    return mergeFrom((Hardware.HardwareRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Hardware.HardwareRequest.Builder mergeFrom(Hardware.HardwareRequest other) {
                if (other == Hardware.HardwareRequest.getDefaultInstance()) {
                    return this;
                }
                if (other.hasUpdate()) {
                    mergeUpdate(other.getUpdate());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Hardware.HardwareRequest.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Hardware.HardwareRequest parsedMessage = null;
                try {
                    parsedMessage = Hardware.HardwareRequest.PARSER.parsePartialFrom(input,
                            extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Hardware.HardwareRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasUpdate() {
                return updateBuilder_ != null || update_ != null;
            }

            public UpdateHardwareSoftwareRequest getUpdate() {
                if (updateBuilder_ == null) {
                    return update_ == null ? UpdateHardwareSoftwareRequest.getDefaultInstance() : update_;
                } else {
                    return updateBuilder_.getMessage();
                }
            }

            public Hardware.HardwareRequest.Builder setUpdate(UpdateHardwareSoftwareRequest value) {
                if (updateBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    update_ = value;
                    onChanged();
                } else {
                    updateBuilder_.setMessage(value);
                }

                return this;
            }

            public Hardware.HardwareRequest.Builder setUpdate(
                    UpdateHardwareSoftwareRequest.Builder builderForValue) {
                if (updateBuilder_ == null) {
                    update_ = builderForValue.build();
                    onChanged();
                } else {
                    updateBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            public Hardware.HardwareRequest.Builder mergeUpdate(UpdateHardwareSoftwareRequest value) {
                if (updateBuilder_ == null) {
                    if (update_ != null) {
                        update_ =
                                UpdateHardwareSoftwareRequest.newBuilder(update_).mergeFrom(value).buildPartial();
                    } else {
                        update_ = value;
                    }
                    onChanged();
                } else {
                    updateBuilder_.mergeFrom(value);
                }

                return this;
            }

            public Hardware.HardwareRequest.Builder clearUpdate() {
                if (updateBuilder_ == null) {
                    update_ = null;
                    onChanged();
                } else {
                    update_ = null;
                    updateBuilder_ = null;
                }

                return this;
            }

            public UpdateHardwareSoftwareRequest.Builder getUpdateBuilder() {

                onChanged();
                return getUpdateFieldBuilder().getBuilder();
            }

            public UpdateHardwareSoftwareRequestOrBuilder getUpdateOrBuilder() {
                if (updateBuilder_ != null) {
                    return updateBuilder_.getMessageOrBuilder();
                } else {
                    return update_ == null ? UpdateHardwareSoftwareRequest.getDefaultInstance() : update_;
                }
            }

            private SingleFieldBuilderV3<UpdateHardwareSoftwareRequest, UpdateHardwareSoftwareRequest.Builder, UpdateHardwareSoftwareRequestOrBuilder> getUpdateFieldBuilder() {
                if (updateBuilder_ == null) {
                    updateBuilder_ =
                            new SingleFieldBuilderV3<UpdateHardwareSoftwareRequest, UpdateHardwareSoftwareRequest.Builder, UpdateHardwareSoftwareRequestOrBuilder>
                                    (getUpdate(),
                                            getParentForChildren(),
                                            isClean());
                    update_ = null;
                }
                return updateBuilder_;
            }

            public final Hardware.HardwareRequest.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final Hardware.HardwareRequest.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface UpdateHardwareSoftwareResponseOrBuilder extends
            MessageOrBuilder {

        boolean hasError();

        Common.Fault getError();

        Common.FaultOrBuilder getErrorOrBuilder();

        boolean hasHardware();

        Model.Hardware getHardware();

        Model.HardwareOrBuilder getHardwareOrBuilder();
    }

    public static final class UpdateHardwareSoftwareResponse extends
            GeneratedMessageV3 implements UpdateHardwareSoftwareResponseOrBuilder {
        public static final int ERROR_FIELD_NUMBER = 1;
        public static final int HARDWARE_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final UpdateHardwareSoftwareResponse DEFAULT_INSTANCE;
        private static final Parser<UpdateHardwareSoftwareResponse> PARSER;

        static {
            DEFAULT_INSTANCE = new UpdateHardwareSoftwareResponse();
            PARSER = new AbstractParser<UpdateHardwareSoftwareResponse>() {
                public UpdateHardwareSoftwareResponse parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new UpdateHardwareSoftwareResponse(input,
                            extensionRegistry);
                }
            };
        }

        private byte memoizedIsInitialized = -1;
        private Common.Fault error_;
        private Model.Hardware hardware_;

        private UpdateHardwareSoftwareResponse(
                GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private UpdateHardwareSoftwareResponse() {
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        private UpdateHardwareSoftwareResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }

            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();

            boolean done = false;

            try {
                while (!done) {
                    int tag = input.readTag();

                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 10:

                            Common.Fault.Builder subBuilder = null;

                            if (error_ != null) {
                                subBuilder = error_.toBuilder();
                            }

                            error_ =
                                    input.readMessage(Common.Fault.parser(), extensionRegistry);

                            if (subBuilder != null) {
                                subBuilder.mergeFrom(error_);
                                error_ = subBuilder.buildPartial();
                            }

                            break;

                        case 18:

                            Model.Hardware.Builder subBuilder1 = null;

                            if (hardware_ != null) {
                                subBuilder1 = hardware_.toBuilder();
                            }

                            hardware_ =
                                    input.readMessage(Model.Hardware.parser(), extensionRegistry);

                            if (subBuilder1 != null) {
                                subBuilder1.mergeFrom(hardware_);
                                hardware_ = subBuilder1.buildPartial();
                            }

                            break;

                        default:
                            if (!parseUnknownFieldProto3(input,
                                    unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }

        }

        public static final
        Descriptors.Descriptor getDescriptor() {
            return Hardware.internal_static_protocol_UpdateHardwareSoftwareResponse_descriptor;
        }

        protected
        FieldAccessorTable internalGetFieldAccessorTable() {
            return Hardware.internal_static_protocol_UpdateHardwareSoftwareResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Hardware.UpdateHardwareSoftwareResponse.class, Hardware.UpdateHardwareSoftwareResponse.Builder.class);
        }

        public boolean hasError() {
            return error_ != null;
        }

        public Common.Fault getError() {
            return error_ == null ? Common.Fault.getDefaultInstance() : error_;
        }

        public Common.FaultOrBuilder getErrorOrBuilder() {
            return getError();
        }

        public boolean hasHardware() {
            return hardware_ != null;
        }

        public Model.Hardware getHardware() {
            return hardware_ == null ? Model.Hardware.getDefaultInstance() : hardware_;
        }

        public Model.HardwareOrBuilder getHardwareOrBuilder() {
            return getHardware();
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (error_ != null) {
                output.writeMessage(1, getError());
            }
            if (hardware_ != null) {
                output.writeMessage(2, getHardware());
            }
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (error_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(1, getError());
            }
            if (hardware_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(2, getHardware());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Hardware.UpdateHardwareSoftwareResponse)) {
                return super.equals(obj);
            }
            Hardware.UpdateHardwareSoftwareResponse other = (Hardware.UpdateHardwareSoftwareResponse) obj;

            boolean result = true;
            result = result && (hasError() == other.hasError());
            if (hasError()) {
                result = result && getError()
                        .equals(other.getError());
            }
            result = result && (hasHardware() == other.hasHardware());
            if (hasHardware()) {
                result = result && getHardware()
                        .equals(other.getHardware());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 779 + getDescriptor().hashCode();
            if (hasError()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getError().hashCode();
            }
            if (hasHardware()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getHardware().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.UpdateHardwareSoftwareResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Hardware.UpdateHardwareSoftwareResponse.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Hardware.UpdateHardwareSoftwareResponse.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Hardware.UpdateHardwareSoftwareResponse.Builder newBuilder(Hardware.UpdateHardwareSoftwareResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Hardware.UpdateHardwareSoftwareResponse.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Hardware.UpdateHardwareSoftwareResponse.Builder() : new Hardware.UpdateHardwareSoftwareResponse.Builder().mergeFrom(this);
        }

        protected Hardware.UpdateHardwareSoftwareResponse.Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            return new Hardware.UpdateHardwareSoftwareResponse.Builder(parent);
        }

        public static Hardware.UpdateHardwareSoftwareResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Hardware.UpdateHardwareSoftwareResponse> parser() {
            return PARSER;
        }

        public Parser<Hardware.UpdateHardwareSoftwareResponse> getParserForType() {
            return PARSER;
        }

        public Hardware.UpdateHardwareSoftwareResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends
                GeneratedMessageV3.Builder<Hardware.UpdateHardwareSoftwareResponse.Builder> implements
                UpdateHardwareSoftwareResponseOrBuilder {
            private SingleFieldBuilderV3<Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder> errorBuilder_;
            private Common.Fault error_ = null;
            private SingleFieldBuilderV3<Model.Hardware, Model.Hardware.Builder, Model.HardwareOrBuilder> hardwareBuilder_;
            private Model.Hardware hardware_ = null;

            public static final
            Descriptors.Descriptor getDescriptor() {
                return Hardware.internal_static_protocol_UpdateHardwareSoftwareResponse_descriptor;
            }

            protected
            FieldAccessorTable internalGetFieldAccessorTable() {
                return Hardware.internal_static_protocol_UpdateHardwareSoftwareResponse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Hardware.UpdateHardwareSoftwareResponse.class, Hardware.UpdateHardwareSoftwareResponse.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (Hardware.UpdateHardwareSoftwareResponse.alwaysUseFieldBuilders) {
                }
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder clear() {
                super.clear();
                if (errorBuilder_ == null) {
                    error_ = null;
                } else {
                    error_ = null;
                    errorBuilder_ = null;
                }
                if (hardwareBuilder_ == null) {
                    hardware_ = null;
                } else {
                    hardware_ = null;
                    hardwareBuilder_ = null;
                }
                return this;
            }

            public
            Descriptors.Descriptor getDescriptorForType() {
                return Hardware.internal_static_protocol_UpdateHardwareSoftwareResponse_descriptor;
            }

            public Hardware.UpdateHardwareSoftwareResponse getDefaultInstanceForType() {
                return Hardware.UpdateHardwareSoftwareResponse.getDefaultInstance();
            }

            public Hardware.UpdateHardwareSoftwareResponse build() {
                Hardware.UpdateHardwareSoftwareResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Hardware.UpdateHardwareSoftwareResponse buildPartial() {
                Hardware.UpdateHardwareSoftwareResponse result = new Hardware.UpdateHardwareSoftwareResponse(this);
                if (errorBuilder_ == null) {
                    result.error_ = error_;
                } else {
                    result.error_ = errorBuilder_.build();
                }
                if (hardwareBuilder_ == null) {
                    result.hardware_ = hardware_;
                } else {
                    result.hardware_ = hardwareBuilder_.build();
                }
                onBuilt();
                return result;
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder clone() {
                return super.clone();
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder mergeFrom(Message other) {
                if (other instanceof Hardware.UpdateHardwareSoftwareResponse) {
                    return mergeFrom((Hardware.UpdateHardwareSoftwareResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder mergeFrom(Hardware.UpdateHardwareSoftwareResponse other) {
                if (other == Hardware.UpdateHardwareSoftwareResponse.getDefaultInstance()) {
                    return this;
                }
                if (other.hasError()) {
                    mergeError(other.getError());
                }
                if (other.hasHardware()) {
                    mergeHardware(other.getHardware());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Hardware.UpdateHardwareSoftwareResponse parsedMessage = null;
                try {
                    parsedMessage = Hardware.UpdateHardwareSoftwareResponse.PARSER.parsePartialFrom(input,
                            extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Hardware.UpdateHardwareSoftwareResponse) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasError() {
                return errorBuilder_ != null || error_ != null;
            }

            public Common.Fault getError() {
                if (errorBuilder_ == null) {
                    return error_ == null ? Common.Fault.getDefaultInstance() : error_;
                } else {
                    return errorBuilder_.getMessage();
                }
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder setError(Common.Fault value) {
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

            public Hardware.UpdateHardwareSoftwareResponse.Builder setError(
                    Common.Fault.Builder builderForValue) {
                if (errorBuilder_ == null) {
                    error_ = builderForValue.build();
                    onChanged();
                } else {
                    errorBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder mergeError(Common.Fault value) {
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

            public Hardware.UpdateHardwareSoftwareResponse.Builder clearError() {
                if (errorBuilder_ == null) {
                    error_ = null;
                    onChanged();
                } else {
                    error_ = null;
                    errorBuilder_ = null;
                }

                return this;
            }

            public Common.Fault.Builder getErrorBuilder() {

                onChanged();
                return getErrorFieldBuilder().getBuilder();
            }

            public Common.FaultOrBuilder getErrorOrBuilder() {
                if (errorBuilder_ != null) {
                    return errorBuilder_.getMessageOrBuilder();
                } else {
                    return error_ == null ? Common.Fault.getDefaultInstance() : error_;
                }
            }

            private SingleFieldBuilderV3<Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder> getErrorFieldBuilder() {
                if (errorBuilder_ == null) {
                    errorBuilder_ =
                            new SingleFieldBuilderV3<Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder>
                                    (getError(),
                                            getParentForChildren(),
                                            isClean());
                    error_ = null;
                }
                return errorBuilder_;
            }

            public boolean hasHardware() {
                return hardwareBuilder_ != null || hardware_ != null;
            }

            public Model.Hardware getHardware() {
                if (hardwareBuilder_ == null) {
                    return hardware_ == null ? Model.Hardware.getDefaultInstance() : hardware_;
                } else {
                    return hardwareBuilder_.getMessage();
                }
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder setHardware(Model.Hardware value) {
                if (hardwareBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    hardware_ = value;
                    onChanged();
                } else {
                    hardwareBuilder_.setMessage(value);
                }

                return this;
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder setHardware(
                    Model.Hardware.Builder builderForValue) {
                if (hardwareBuilder_ == null) {
                    hardware_ = builderForValue.build();
                    onChanged();
                } else {
                    hardwareBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder mergeHardware(Model.Hardware value) {
                if (hardwareBuilder_ == null) {
                    if (hardware_ != null) {
                        hardware_ =
                                Model.Hardware.newBuilder(hardware_).mergeFrom(value).buildPartial();
                    } else {
                        hardware_ = value;
                    }
                    onChanged();
                } else {
                    hardwareBuilder_.mergeFrom(value);
                }

                return this;
            }

            public Hardware.UpdateHardwareSoftwareResponse.Builder clearHardware() {
                if (hardwareBuilder_ == null) {
                    hardware_ = null;
                    onChanged();
                } else {
                    hardware_ = null;
                    hardwareBuilder_ = null;
                }

                return this;
            }

            public Model.Hardware.Builder getHardwareBuilder() {

                onChanged();
                return getHardwareFieldBuilder().getBuilder();
            }

            public Model.HardwareOrBuilder getHardwareOrBuilder() {
                if (hardwareBuilder_ != null) {
                    return hardwareBuilder_.getMessageOrBuilder();
                } else {
                    return hardware_ == null ? Model.Hardware.getDefaultInstance() : hardware_;
                }
            }

            private SingleFieldBuilderV3<Model.Hardware, Model.Hardware.Builder, Model.HardwareOrBuilder> getHardwareFieldBuilder() {
                if (hardwareBuilder_ == null) {
                    hardwareBuilder_ =
                            new SingleFieldBuilderV3<Model.Hardware, Model.Hardware.Builder, Model.HardwareOrBuilder>
                                    (getHardware(),
                                            getParentForChildren(),
                                            isClean());
                    hardware_ = null;
                }
                return hardwareBuilder_;
            }

            public final Hardware.UpdateHardwareSoftwareResponse.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final Hardware.UpdateHardwareSoftwareResponse.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface UpdateHardwareSoftwareRequestOrBuilder extends
            MessageOrBuilder {

        long getHardwareId();

        List<Model.Software>
        getSoftwareList();

        Model.Software getSoftware(int index);

        int getSoftwareCount();

        List<? extends Model.SoftwareOrBuilder>
        getSoftwareOrBuilderList();

        Model.SoftwareOrBuilder getSoftwareOrBuilder(
                int index);
    }

    public static final class UpdateHardwareSoftwareRequest extends
            GeneratedMessageV3 implements UpdateHardwareSoftwareRequestOrBuilder {
        public static final int HARDWARE_ID_FIELD_NUMBER = 1;
        public static final int SOFTWARE_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final UpdateHardwareSoftwareRequest DEFAULT_INSTANCE;
        private static final Parser<UpdateHardwareSoftwareRequest> PARSER;

        static {
            DEFAULT_INSTANCE = new UpdateHardwareSoftwareRequest();
            PARSER = new AbstractParser<UpdateHardwareSoftwareRequest>() {
                public UpdateHardwareSoftwareRequest parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new UpdateHardwareSoftwareRequest(input,
                            extensionRegistry);
                }
            };
        }

        private int bitField0_;
        private byte memoizedIsInitialized = -1;
        private long hardwareId_;
        private List<Model.Software> software_;

        private UpdateHardwareSoftwareRequest(
                GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private UpdateHardwareSoftwareRequest() {
            hardwareId_ = 0L;
            software_ = Collections.emptyList();
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        private UpdateHardwareSoftwareRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();

            boolean done = false;

            try {
                while (!done) {
                    int tag = input.readTag();

                    switch (tag) {
                        case 0:
                            done = true;
                            break;

                        case 8:

                            hardwareId_ = input.readUInt64();

                            break;

                        case 18:

                            if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                                software_ = new ArrayList<Model.Software>();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            software_.add(input.readMessage(Model.Software.parser(),
                                    extensionRegistry));
                            break;

                        default:
                            if (!parseUnknownFieldProto3(input,
                                    unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(this);
            } finally {
                if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
                    software_ = Collections.unmodifiableList(software_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }

        }

        public static final
        Descriptors.Descriptor getDescriptor() {
            return Hardware.internal_static_protocol_UpdateHardwareSoftwareRequest_descriptor;
        }

        protected
        FieldAccessorTable internalGetFieldAccessorTable() {
            return Hardware.internal_static_protocol_UpdateHardwareSoftwareRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Hardware.UpdateHardwareSoftwareRequest.class, Hardware.UpdateHardwareSoftwareRequest.Builder.class);
        }

        public long getHardwareId() {
            return hardwareId_;
        }

        public List<Model.Software> getSoftwareList() {
            return software_;
        }

        public List<? extends Model.SoftwareOrBuilder>
        getSoftwareOrBuilderList() {
            return software_;
        }

        public int getSoftwareCount() {
            return software_.size();
        }

        public Model.Software getSoftware(int index) {
            return software_.get(index);
        }

        public Model.SoftwareOrBuilder getSoftwareOrBuilder(
                int index) {
            return software_.get(index);
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (hardwareId_ != 0L) {
                output.writeUInt64(1, hardwareId_);
            }
            for (int i = 0; i < software_.size(); i++) {
                output.writeMessage(2, software_.get(i));
            }
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (hardwareId_ != 0L) {
                size += CodedOutputStream
                        .computeUInt64Size(1, hardwareId_);
            }
            for (int i = 0; i < software_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(2, software_.get(i));
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Hardware.UpdateHardwareSoftwareRequest)) {
                return super.equals(obj);
            }
            Hardware.UpdateHardwareSoftwareRequest other = (Hardware.UpdateHardwareSoftwareRequest) obj;

            boolean result = true;
            result = result && (getHardwareId() == other.getHardwareId());
            result = result && getSoftwareList()
                    .equals(other.getSoftwareList());
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 779 + getDescriptor().hashCode();
            hash = (37 * hash) + 1;
            hash = (53 * hash) + Internal.hashLong(
                    getHardwareId());
            if (getSoftwareCount() > 0) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getSoftwareList().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static Hardware.UpdateHardwareSoftwareRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Hardware.UpdateHardwareSoftwareRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Hardware.UpdateHardwareSoftwareRequest.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Hardware.UpdateHardwareSoftwareRequest.Builder newBuilder(Hardware.UpdateHardwareSoftwareRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Hardware.UpdateHardwareSoftwareRequest.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Hardware.UpdateHardwareSoftwareRequest.Builder() : new Hardware.UpdateHardwareSoftwareRequest.Builder().mergeFrom(this);
        }

        protected Hardware.UpdateHardwareSoftwareRequest.Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            return new Hardware.UpdateHardwareSoftwareRequest.Builder(parent);
        }

        public static Hardware.UpdateHardwareSoftwareRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Hardware.UpdateHardwareSoftwareRequest> parser() {
            return PARSER;
        }

        public Parser<Hardware.UpdateHardwareSoftwareRequest> getParserForType() {
            return PARSER;
        }

        public Hardware.UpdateHardwareSoftwareRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends
                GeneratedMessageV3.Builder<Hardware.UpdateHardwareSoftwareRequest.Builder> implements
                UpdateHardwareSoftwareRequestOrBuilder {
            private int bitField0_;
            private long hardwareId_;
            private List<Model.Software> software_ = Collections.emptyList();
            private RepeatedFieldBuilderV3<Model.Software, Model.Software.Builder, Model.SoftwareOrBuilder> softwareBuilder_;

            public static final
            Descriptors.Descriptor getDescriptor() {
                return Hardware.internal_static_protocol_UpdateHardwareSoftwareRequest_descriptor;
            }

            protected
            FieldAccessorTable internalGetFieldAccessorTable() {
                return Hardware.internal_static_protocol_UpdateHardwareSoftwareRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Hardware.UpdateHardwareSoftwareRequest.class, Hardware.UpdateHardwareSoftwareRequest.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (Hardware.UpdateHardwareSoftwareRequest.alwaysUseFieldBuilders) {
                    getSoftwareFieldBuilder();
                }
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder clear() {
                super.clear();
                hardwareId_ = 0L;

                if (softwareBuilder_ == null) {
                    software_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                } else {
                    softwareBuilder_.clear();
                }
                return this;
            }

            public
            Descriptors.Descriptor getDescriptorForType() {
                return Hardware.internal_static_protocol_UpdateHardwareSoftwareRequest_descriptor;
            }

            public Hardware.UpdateHardwareSoftwareRequest getDefaultInstanceForType() {
                return Hardware.UpdateHardwareSoftwareRequest.getDefaultInstance();
            }

            public Hardware.UpdateHardwareSoftwareRequest build() {
                Hardware.UpdateHardwareSoftwareRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Hardware.UpdateHardwareSoftwareRequest buildPartial() {
                Hardware.UpdateHardwareSoftwareRequest result = new Hardware.UpdateHardwareSoftwareRequest(this);
                int from_bitField0_ = bitField0_;
                result.hardwareId_ = hardwareId_;
                if (softwareBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) == 0x00000002)) {
                        software_ = Collections.unmodifiableList(software_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.software_ = software_;
                } else {
                    result.software_ = softwareBuilder_.build();
                }
                result.bitField0_ = 0;
                onBuilt();
                return result;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder clone() {
                return super.clone();
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder mergeFrom(Message other) {
                if (other instanceof Hardware.UpdateHardwareSoftwareRequest) {
                    return mergeFrom((Hardware.UpdateHardwareSoftwareRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder mergeFrom(Hardware.UpdateHardwareSoftwareRequest other) {
                if (other == Hardware.UpdateHardwareSoftwareRequest.getDefaultInstance()) {
                    return this;
                }
                if (other.getHardwareId() != 0L) {
                    setHardwareId(other.getHardwareId());
                }
                if (softwareBuilder_ == null) {
                    if (!other.software_.isEmpty()) {
                        if (software_.isEmpty()) {
                            software_ = other.software_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            ensureSoftwareIsMutable();
                            software_.addAll(other.software_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.software_.isEmpty()) {
                        if (softwareBuilder_.isEmpty()) {
                            softwareBuilder_.dispose();
                            softwareBuilder_ = null;
                            software_ = other.software_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            softwareBuilder_ =
                                    Hardware.UpdateHardwareSoftwareRequest.alwaysUseFieldBuilders ?
                                            getSoftwareFieldBuilder() : null;
                        } else {
                            softwareBuilder_.addAllMessages(other.software_);
                        }
                    }
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Hardware.UpdateHardwareSoftwareRequest parsedMessage = null;
                try {
                    parsedMessage = Hardware.UpdateHardwareSoftwareRequest.PARSER.parsePartialFrom(input,
                            extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Hardware.UpdateHardwareSoftwareRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public long getHardwareId() {
                return hardwareId_;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder setHardwareId(long value) {

                hardwareId_ = value;
                onChanged();
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder clearHardwareId() {

                hardwareId_ = 0L;
                onChanged();
                return this;
            }

            private void ensureSoftwareIsMutable() {
                if ((bitField0_ & 0x00000002) != 0x00000002) {
                    software_ = new ArrayList<Model.Software>(software_);
                    bitField0_ |= 0x00000002;
                }
            }

            public List<Model.Software> getSoftwareList() {
                if (softwareBuilder_ == null) {
                    return Collections.unmodifiableList(software_);
                } else {
                    return softwareBuilder_.getMessageList();
                }
            }

            public int getSoftwareCount() {
                if (softwareBuilder_ == null) {
                    return software_.size();
                } else {
                    return softwareBuilder_.getCount();
                }
            }

            public Model.Software getSoftware(int index) {
                if (softwareBuilder_ == null) {
                    return software_.get(index);
                } else {
                    return softwareBuilder_.getMessage(index);
                }
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder setSoftware(
                    int index, Model.Software value) {
                if (softwareBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSoftwareIsMutable();
                    software_.set(index, value);
                    onChanged();
                } else {
                    softwareBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder setSoftware(
                    int index, Model.Software.Builder builderForValue) {
                if (softwareBuilder_ == null) {
                    ensureSoftwareIsMutable();
                    software_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    softwareBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder addSoftware(Model.Software value) {
                if (softwareBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSoftwareIsMutable();
                    software_.add(value);
                    onChanged();
                } else {
                    softwareBuilder_.addMessage(value);
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder addSoftware(
                    int index, Model.Software value) {
                if (softwareBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSoftwareIsMutable();
                    software_.add(index, value);
                    onChanged();
                } else {
                    softwareBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder addSoftware(
                    Model.Software.Builder builderForValue) {
                if (softwareBuilder_ == null) {
                    ensureSoftwareIsMutable();
                    software_.add(builderForValue.build());
                    onChanged();
                } else {
                    softwareBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder addSoftware(
                    int index, Model.Software.Builder builderForValue) {
                if (softwareBuilder_ == null) {
                    ensureSoftwareIsMutable();
                    software_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    softwareBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder addAllSoftware(
                    Iterable<? extends Model.Software> values) {
                if (softwareBuilder_ == null) {
                    ensureSoftwareIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, software_);
                    onChanged();
                } else {
                    softwareBuilder_.addAllMessages(values);
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder clearSoftware() {
                if (softwareBuilder_ == null) {
                    software_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    softwareBuilder_.clear();
                }
                return this;
            }

            public Hardware.UpdateHardwareSoftwareRequest.Builder removeSoftware(int index) {
                if (softwareBuilder_ == null) {
                    ensureSoftwareIsMutable();
                    software_.remove(index);
                    onChanged();
                } else {
                    softwareBuilder_.remove(index);
                }
                return this;
            }

            public Model.Software.Builder getSoftwareBuilder(
                    int index) {
                return getSoftwareFieldBuilder().getBuilder(index);
            }

            public Model.SoftwareOrBuilder getSoftwareOrBuilder(
                    int index) {
                if (softwareBuilder_ == null) {
                    return software_.get(index);
                } else {
                    return softwareBuilder_.getMessageOrBuilder(index);
                }
            }

            public List<? extends Model.SoftwareOrBuilder>
            getSoftwareOrBuilderList() {
                if (softwareBuilder_ != null) {
                    return softwareBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(software_);
                }
            }

            public Model.Software.Builder addSoftwareBuilder() {
                return getSoftwareFieldBuilder().addBuilder(
                        Model.Software.getDefaultInstance());
            }

            public Model.Software.Builder addSoftwareBuilder(
                    int index) {
                return getSoftwareFieldBuilder().addBuilder(
                        index, Model.Software.getDefaultInstance());
            }

            public List<Model.Software.Builder>
            getSoftwareBuilderList() {
                return getSoftwareFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<Model.Software, Model.Software.Builder, Model.SoftwareOrBuilder> getSoftwareFieldBuilder() {
                if (softwareBuilder_ == null) {
                    softwareBuilder_ =
                            new RepeatedFieldBuilderV3<Model.Software, Model.Software.Builder, Model.SoftwareOrBuilder>
                                    (software_,
                                            ((bitField0_ & 0x00000002) == 0x00000002),
                                            getParentForChildren(),
                                            isClean());
                    software_ = null;
                }
                return softwareBuilder_;
            }

            public final Hardware.UpdateHardwareSoftwareRequest.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFieldsProto3(unknownFields);
            }

            public final Hardware.UpdateHardwareSoftwareRequest.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
