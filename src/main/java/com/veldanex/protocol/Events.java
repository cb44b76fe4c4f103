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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Events {
  private static Descriptors.FileDescriptor descriptor;
  private static final Descriptors.Descriptor internal_static_protocol_EventRequest_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_EventRequest_fieldAccessorTable;
  private static final Descriptors.Descriptor internal_static_protocol_EventResponse_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_EventResponse_fieldAccessorTable;
  private static final Descriptors.Descriptor internal_static_protocol_SaveDeviceEventsRequest_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_SaveDeviceEventsRequest_fieldAccessorTable;
  private static final Descriptors.Descriptor internal_static_protocol_SaveDeviceEventsResponse_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_SaveDeviceEventsResponse_fieldAccessorTable;
  private static final Descriptors.Descriptor internal_static_protocol_GetDeviceEventsRequest_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_protocol_GetDeviceEventsRequest_fieldAccessorTable;
  
  // Builds the file descriptor from its serialized form and wires up the message descriptors.
  static {
    String[] descriptorData = { "\n\fevents.proto\u0012\bprotocol\u001a-github.com/gogo/protobuf/gogoproto/gogo.proto\u001a\fcommon.proto\u001a\u000bmodel.proto\"c\n\fEventRequest\u0012S\n\u0012save_device_events\u0018\u0001 \u0001(\u000b2!.protocol.SaveDeviceEventsRequestB\u0014\u00e2\u00de\u001f\u0010SaveDeviceEvents\"e\n\rEventResponse\u0012T\n\u0012save_device_events\u0018\u0001 \u0001(\u000b2\".protocol.SaveDeviceEventsResponseB\u0014\u00e2\u00de\u001f\u0010SaveDeviceEvents\"\u00e3\u0002\n\u0017SaveDeviceEventsRequest\u0012>\n\ffrom_counter\u0018\u0001 \u0001(\rB(\u00e2\u00de\u001f\u000bFromCounter\u00ea\u00de\u001f\u0015fromCounter,omitempty\u00128\n\nto_counter\u0018\u0002 \u0001(\rB$\u00e2\u00de\u001f\tToCounter\u00ea\u00de\u001f\u0013toCounter,omitempty\u0012E\n\u0006events\u0018\u0003 \u0003(\u000b2\u0015.protocol.DeviceEventB\u001e\u00e2\u00de\u001f\u0006Events\u00ea\u00de\u001f\u0010events,omitempty\u0012W\n\tdevice_id\u0018\u0004 \u0001(\u0004BD\u00e2\u00de\u001f\bDeviceID\u00fa\u00de\u001f\u001egithub.com/examplecorp/hazy.ID\u00ea\u00de\u001f\u0012deviceId,omitempty\u0012.\n\u0006direct\u0018\u0005 \u0001(\bB\u001e\u00e2\u00de\u001f\u0006Direct\u00ea\u00de\u001f\u0010direct,omitempty\"X\n\u0018SaveDeviceEventsResponse\u0012<\n\u0005error\u0018\u0001 \u0001(\u000b2\u000f.protocol.FaultB\u001c\u00e2\u00de\u001f\u0005Error\u00ea\u00de\u001f\u000ferror,omitempty\"\u00b2\u0002\n\u0016GetDeviceEventsRequest\u0012W\n\tdevice_id\u0018\u0001 \u0001(\u0004BD\u00e2\u00de\u001f\bDeviceID\u00fa\u00de\u001f\u001egithub.com/examplecorp/hazy.ID\u00ea\u00de\u001f\u0012deviceId,omitempty\u0012W\n\tsensor_id\u0018\u0002 \u0001(\u0004BD\u00e2\u00de\u001f\bSensorID\u00fa\u00de\u001f\u001egithub.com/examplecorp/hazy.ID\u00ea\u00de\u001f\u0012sensorId,omitempty\u00129\n\u000fminimum_counter\u0018\u0003 \u0001(\rB \u00e2\u00de\u001f\u000eMinimumCounter\u00ea\u00de\u001f\nminCounter\u0012+\n\tpage_size\u0018\u0004 \u0001(\rB\u0018\u00e2\u00de\u001f\bPageSize\u00ea\u00de\u001f\bpageSizeB=\n\u0014com.currant.protocolZ\u001fgithub.com/examplecorp/protocol\u00a2\u0002\u0003CURb\u0006proto3" };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
    {
      public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root)
      {
        Events.descriptor = root;
        return null;
      }
    };
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] { GoGoProtos.getDescriptor(), Common.getDescriptor(), Model.getDescriptor() }, assigner);
    internal_static_protocol_EventRequest_descriptor = getDescriptor().getMessageTypes().get(0);
    internal_static_protocol_EventRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_EventRequest_descriptor, new String[] { "SaveDeviceEvents" });
    internal_static_protocol_EventResponse_descriptor = getDescriptor().getMessageTypes().get(1);
    internal_static_protocol_EventResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_EventResponse_descriptor, new String[] { "SaveDeviceEvents" });
    internal_static_protocol_SaveDeviceEventsRequest_descriptor = getDescriptor().getMessageTypes().get(2);
    internal_static_protocol_SaveDeviceEventsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_SaveDeviceEventsRequest_descriptor, new String[] { "FromCounter", "ToCounter", "Events", "DeviceId", "Direct" });
    internal_static_protocol_SaveDeviceEventsResponse_descriptor = getDescriptor().getMessageTypes().get(3);
    internal_static_protocol_SaveDeviceEventsResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_SaveDeviceEventsResponse_descriptor, new String[] { "Error" });
    internal_static_protocol_GetDeviceEventsRequest_descriptor = getDescriptor().getMessageTypes().get(4);
    internal_static_protocol_GetDeviceEventsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_protocol_GetDeviceEventsRequest_descriptor, new String[] { "DeviceId", "SensorId", "MinimumCounter", "PageSize" });
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    registry.add(GoGoProtos.casttype);
    registry.add(GoGoProtos.customname);
    registry.add(GoGoProtos.jsontag);
    Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
    GoGoProtos.getDescriptor();
    Common.getDescriptor();
    Model.getDescriptor();
  }
  
  private Events() {}
  
  public static void registerAllExtensions(ExtensionRegistry registry)
  {
    registerAllExtensions((ExtensionRegistryLite)registry);
  }
  
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
  
  public static void registerAllExtensions(ExtensionRegistryLite registry) {}
  
  public static final class GetDeviceEventsRequest extends GeneratedMessageV3
    implements Events.GetDeviceEventsRequestOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int DEVICE_ID_FIELD_NUMBER = 1;
    private long deviceId_;
    public static final int SENSOR_ID_FIELD_NUMBER = 2;
    private long sensorId_;
    public static final int MINIMUM_COUNTER_FIELD_NUMBER = 3;
    private int minimumCounter_;
    public static final int PAGE_SIZE_FIELD_NUMBER = 4;
    private int pageSize_;
    private byte memoizedIsInitialized = -1;
    
    private GetDeviceEventsRequest(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private GetDeviceEventsRequest() {
      this.deviceId_ = 0L;
      this.sensorId_ = 0L;
      this.minimumCounter_ = 0;
      this.pageSize_ = 0;
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    private GetDeviceEventsRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
          case 0: 
            done = true;
            break;
          case 8: 
            this.deviceId_ = input.readUInt64();
            break;
          case 16: 
            this.sensorId_ = input.readUInt64();
            break;
          case 24: 
            this.minimumCounter_ = input.readUInt32();
            break;
          case 32: 
            this.pageSize_ = input.readUInt32();
            break;
          default: 
            if (!parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag))
              done = true;
            break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return Events.internal_static_protocol_GetDeviceEventsRequest_descriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return Events.internal_static_protocol_GetDeviceEventsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(GetDeviceEventsRequest.class, Builder.class);
    }
    
    public long getDeviceId()
    {
      return this.deviceId_;
    }
    
    public long getSensorId()
    {
      return this.sensorId_;
    }
    
    public int getMinimumCounter()
    {
      return this.minimumCounter_;
    }
    
    public int getPageSize()
    {
      return this.pageSize_;
    }
    
    public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output) throws IOException
    {
      if (this.deviceId_ != 0L) {
        output.writeUInt64(1, this.deviceId_);
      }
      if (this.sensorId_ != 0L) {
        output.writeUInt64(2, this.sensorId_);
      }
      if (this.minimumCounter_ != 0) {
        output.writeUInt32(3, this.minimumCounter_);
      }
      if (this.pageSize_ != 0) {
        output.writeUInt32(4, this.pageSize_);
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      int size = this.memoizedSize;
      if (size != -1) return size;
      
      size = 0;
      if (this.deviceId_ != 0L) {
        size += CodedOutputStream.computeUInt64Size(1, this.deviceId_);
      }
      if (this.sensorId_ != 0L) {
        size += CodedOutputStream.computeUInt64Size(2, this.sensorId_);
      }
      if (this.minimumCounter_ != 0) {
        size += CodedOutputStream.computeUInt32Size(3, this.minimumCounter_);
      }
      if (this.pageSize_ != 0) {
        size += CodedOutputStream.computeUInt32Size(4, this.pageSize_);
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof GetDeviceEventsRequest)) {
        return super.equals(obj);
      }
      GetDeviceEventsRequest other = (GetDeviceEventsRequest)obj;
      
      boolean result = true;
      result = (result) && (getDeviceId() == other.getDeviceId());
      result = (result) && (getSensorId() == other.getSensorId());
      result = (result) && (getMinimumCounter() == other.getMinimumCounter());
      result = (result) && (getPageSize() == other.getPageSize());
      result = (result) && (this.unknownFields.equals(other.unknownFields));
      return result;
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 41;
      hash = 19 * hash + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + Internal.hashLong(getDeviceId());
      hash = 37 * hash + 2;
      hash = 53 * hash + Internal.hashLong(getSensorId());
      hash = 37 * hash + 3;
      hash = 53 * hash + getMinimumCounter();
      hash = 37 * hash + 4;
      hash = 53 * hash + getPageSize();
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    public static GetDeviceEventsRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static GetDeviceEventsRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GetDeviceEventsRequest parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static GetDeviceEventsRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GetDeviceEventsRequest parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static GetDeviceEventsRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GetDeviceEventsRequest parseFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static GetDeviceEventsRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static GetDeviceEventsRequest parseDelimitedFrom(InputStream input) throws IOException {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static GetDeviceEventsRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static GetDeviceEventsRequest parseFrom(CodedInputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static GetDeviceEventsRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static Builder newBuilder(GetDeviceEventsRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder()
    {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }
    
    protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    public static GetDeviceEventsRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<GetDeviceEventsRequest> parser() {
      return PARSER;
    }
    
    public Parser<GetDeviceEventsRequest> getParserForType()
    {
      return PARSER;
    }
    
    public GetDeviceEventsRequest getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    private static final GetDeviceEventsRequest DEFAULT_INSTANCE = new GetDeviceEventsRequest();
    private static final Parser<GetDeviceEventsRequest> PARSER = new AbstractParser<GetDeviceEventsRequest>()
    {
      public Events.GetDeviceEventsRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new Events.GetDeviceEventsRequest(input, extensionRegistry);
      }
    };
    
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements Events.GetDeviceEventsRequestOrBuilder
    {
      private long deviceId_;
      private long sensorId_;
      private int minimumCounter_;
      private int pageSize_;
      
      public static final Descriptors.Descriptor getDescriptor()
      {
        return Events.internal_static_protocol_GetDeviceEventsRequest_descriptor;
      }
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return Events.internal_static_protocol_GetDeviceEventsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(Events.GetDeviceEventsRequest.class, Builder.class);
      }
      
      private Builder()
      {
        maybeForceBuilderInitialization();
      }
      
      private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders);
      }
      
      public Builder clear()
      {
        super.clear();
        this.deviceId_ = 0L;
        
        this.sensorId_ = 0L;
        
        this.minimumCounter_ = 0;
        
        this.pageSize_ = 0;
        
        return this;
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return Events.internal_static_protocol_GetDeviceEventsRequest_descriptor;
      }
      
      public Events.GetDeviceEventsRequest getDefaultInstanceForType()
      {
        return Events.GetDeviceEventsRequest.getDefaultInstance();
      }
      
      public Events.GetDeviceEventsRequest build()
      {
        Events.GetDeviceEventsRequest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public Events.GetDeviceEventsRequest buildPartial()
      {
        Events.GetDeviceEventsRequest result = new Events.GetDeviceEventsRequest(this);
        result.deviceId_ = this.deviceId_;
        result.sensorId_ = this.sensorId_;
        result.minimumCounter_ = this.minimumCounter_;
        result.pageSize_ = this.pageSize_;
        onBuilt();
        return result;
      }
      
      public Builder clone()
      {
        return super.clone();
      }
      
      public Builder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.setField(field, value);
      }
      
      public Builder clearField(Descriptors.FieldDescriptor field)
      {
        return super.clearField(field);
      }
      
      public Builder clearOneof(Descriptors.OneofDescriptor oneof)
      {
        return super.clearOneof(oneof);
      }
      
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
      {
        return super.setRepeatedField(field, index, value);
      }
      
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.addRepeatedField(field, value);
      }
      
      public Builder mergeFrom(Message other) {
        if ((other instanceof Events.GetDeviceEventsRequest)) {
          return mergeFrom((Events.GetDeviceEventsRequest)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public Builder mergeFrom(Events.GetDeviceEventsRequest other) {
        if (other == Events.GetDeviceEventsRequest.getDefaultInstance()) return this;
        if (other.getDeviceId() != 0L) {
          setDeviceId(other.getDeviceId());
        }
        if (other.getSensorId() != 0L) {
          setSensorId(other.getSensorId());
        }
        if (other.getMinimumCounter() != 0) {
          setMinimumCounter(other.getMinimumCounter());
        }
        if (other.getPageSize() != 0) {
          setPageSize(other.getPageSize());
        }
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
      {
        Events.GetDeviceEventsRequest parsedMessage = null;
        try {
          parsedMessage = Events.GetDeviceEventsRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e) {
          parsedMessage = (Events.GetDeviceEventsRequest)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      public long getDeviceId()
      {
        return this.deviceId_;
      }
      
      public Builder setDeviceId(long value) {
        
        this.deviceId_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearDeviceId() {
        
        this.deviceId_ = 0L;
        onChanged();
        return this;
      }
      
      public long getSensorId() {
        return this.sensorId_;
      }
      
      public Builder setSensorId(long value) {
        
        this.sensorId_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearSensorId() {
        
        this.sensorId_ = 0L;
        onChanged();
        return this;
      }
      
      public int getMinimumCounter() {
        return this.minimumCounter_;
      }
      
      public Builder setMinimumCounter(int value) {
        
        this.minimumCounter_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearMinimumCounter() {
        
        this.minimumCounter_ = 0;
        onChanged();
        return this;
      }
      
      public int getPageSize()
      {
        return this.pageSize_;
      }
      
      public Builder setPageSize(int value) {
        
        this.pageSize_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearPageSize() {
        
        this.pageSize_ = 0;
        onChanged();
        return this;
      }
      
      public final Builder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.setUnknownFieldsProto3(unknownFields);
      }
      
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface GetDeviceEventsRequestOrBuilder
    extends MessageOrBuilder
  {
    public abstract long getDeviceId();
    
    public abstract long getSensorId();
    
    public abstract int getMinimumCounter();
    
    public abstract int getPageSize();
  }
  
  public static final class SaveDeviceEventsResponse extends GeneratedMessageV3
    implements Events.SaveDeviceEventsResponseOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int ERROR_FIELD_NUMBER = 1;
    private Common.Fault error_;
    private byte memoizedIsInitialized = -1;
    
    private SaveDeviceEventsResponse(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private SaveDeviceEventsResponse() {}
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    private SaveDeviceEventsResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
          case 0: 
            done = true;
            break;
          case 10: 
            Common.Fault.Builder subBuilder = null;
            if (this.error_ != null)
            {
              subBuilder = this.error_.toBuilder(); }
            this.error_ = input.readMessage(Common.Fault.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(this.error_);
              this.error_ = subBuilder.buildPartial();
            }
            
            break;
          default: 
            if (!parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag))
              done = true;
            break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return Events.internal_static_protocol_SaveDeviceEventsResponse_descriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return Events.internal_static_protocol_SaveDeviceEventsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(SaveDeviceEventsResponse.class, Builder.class);
    }
    
    public boolean hasError()
    {
      return this.error_ != null;
    }
    
    public Common.Fault getError() {
      return this.error_ == null ? Common.Fault.getDefaultInstance() : this.error_;
    }
    
    public Common.FaultOrBuilder getErrorOrBuilder() {
      return getError();
    }
    
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output) throws IOException
    {
      if (this.error_ != null) {
        output.writeMessage(1, getError());
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      int size = this.memoizedSize;
      if (size != -1) return size;
      
      size = 0;
      if (this.error_ != null) {
        size += CodedOutputStream.computeMessageSize(1, getError());
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SaveDeviceEventsResponse)) {
        return super.equals(obj);
      }
      SaveDeviceEventsResponse other = (SaveDeviceEventsResponse)obj;
      
      boolean result = true;
      result = (result) && (hasError() == other.hasError());
      if (hasError()) {
        result = (result) && (getError().equals(other.getError()));
      }
      result = (result) && (this.unknownFields.equals(other.unknownFields));
      return result;
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 41;
      hash = 19 * hash + getDescriptor().hashCode();
      if (hasError()) {
        hash = 37 * hash + 1;
        hash = 53 * hash + getError().hashCode();
      }
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    public static SaveDeviceEventsResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static SaveDeviceEventsResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static SaveDeviceEventsResponse parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static SaveDeviceEventsResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static SaveDeviceEventsResponse parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static SaveDeviceEventsResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static SaveDeviceEventsResponse parseFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static SaveDeviceEventsResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static SaveDeviceEventsResponse parseDelimitedFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static SaveDeviceEventsResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static SaveDeviceEventsResponse parseFrom(CodedInputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static SaveDeviceEventsResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static Builder newBuilder(SaveDeviceEventsResponse prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder()
    {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }
    
    protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    public static SaveDeviceEventsResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<SaveDeviceEventsResponse> parser() {
      return PARSER;
    }
    
    public Parser<SaveDeviceEventsResponse> getParserForType()
    {
      return PARSER;
    }
    
    public SaveDeviceEventsResponse getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    private static final SaveDeviceEventsResponse DEFAULT_INSTANCE = new SaveDeviceEventsResponse();
    private static final Parser<SaveDeviceEventsResponse> PARSER = new AbstractParser<SaveDeviceEventsResponse>()
    {
      public Events.SaveDeviceEventsResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new Events.SaveDeviceEventsResponse(input, extensionRegistry);
      }
    };
    
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements Events.SaveDeviceEventsResponseOrBuilder
    {
      private Common.Fault error_ = null;
      
      private SingleFieldBuilderV3<Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder> errorBuilder_;
      
      public static final Descriptors.Descriptor getDescriptor()
      {
        return Events.internal_static_protocol_SaveDeviceEventsResponse_descriptor;
      }
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return Events.internal_static_protocol_SaveDeviceEventsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(Events.SaveDeviceEventsResponse.class, Builder.class);
      }
      
      private Builder()
      {
        maybeForceBuilderInitialization();
      }
      
      private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders);
      }
      
      public Builder clear()
      {
        super.clear();
        if (this.errorBuilder_ == null) {
          this.error_ = null;
        } else {
          this.error_ = null;
          this.errorBuilder_ = null;
        }
        return this;
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return Events.internal_static_protocol_SaveDeviceEventsResponse_descriptor;
      }
      
      public Events.SaveDeviceEventsResponse getDefaultInstanceForType()
      {
        return Events.SaveDeviceEventsResponse.getDefaultInstance();
      }
      
      public Events.SaveDeviceEventsResponse build()
      {
        Events.SaveDeviceEventsResponse result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public Events.SaveDeviceEventsResponse buildPartial()
      {
        Events.SaveDeviceEventsResponse result = new Events.SaveDeviceEventsResponse(this);
        if (this.errorBuilder_ == null) {
          result.error_ = this.error_;
        } else {
          result.error_ = this.errorBuilder_.build();
        }
        onBuilt();
        return result;
      }
      
      public Builder clone()
      {
        return super.clone();
      }
      
      public Builder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.setField(field, value);
      }
      
      public Builder clearField(Descriptors.FieldDescriptor field)
      {
        return super.clearField(field);
      }
      
      public Builder clearOneof(Descriptors.OneofDescriptor oneof)
      {
        return super.clearOneof(oneof);
      }
      
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
      {
        return super.setRepeatedField(field, index, value);
      }
      
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.addRepeatedField(field, value);
      }
      
      public Builder mergeFrom(Message other) {
        if ((other instanceof Events.SaveDeviceEventsResponse)) {
          return mergeFrom((Events.SaveDeviceEventsResponse)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public Builder mergeFrom(Events.SaveDeviceEventsResponse other) {
        if (other == Events.SaveDeviceEventsResponse.getDefaultInstance()) return this;
        if (other.hasError()) {
          mergeError(other.getError());
        }
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
      {
        Events.SaveDeviceEventsResponse parsedMessage = null;
        try {
          parsedMessage = Events.SaveDeviceEventsResponse.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e) {
          parsedMessage = (Events.SaveDeviceEventsResponse)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      public boolean hasError()
      {
        return (this.errorBuilder_ != null) || (this.error_ != null);
      }
      
      public Common.Fault getError() {
        if (this.errorBuilder_ == null) {
          return this.error_ == null ? Common.Fault.getDefaultInstance() : this.error_;
        }
        return this.errorBuilder_.getMessage();
      }
      
      public Builder setError(Common.Fault value)
      {
        if (this.errorBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          
          this.error_ = value;
          onChanged();
        } else {
          this.errorBuilder_.setMessage(value);
        }
        
        return this;
      }
      
      public Builder setError(Common.Fault.Builder builderForValue) {
        if (this.errorBuilder_ == null) {
          this.error_ = builderForValue.build();
          onChanged();
        } else {
          this.errorBuilder_.setMessage(builderForValue.build());
        }
        
        return this;
      }
      
      public Builder mergeError(Common.Fault value) {
        if (this.errorBuilder_ == null) {
          if (this.error_ != null) {
            this.error_ = Common.Fault.newBuilder(this.error_).mergeFrom(value).buildPartial();
          } else
            this.error_ = value;
          onChanged();
        } else {
          this.errorBuilder_.mergeFrom(value);
        }
        
        return this;
      }
      
      public Builder clearError() {
        if (this.errorBuilder_ == null) {
          this.error_ = null;
          onChanged();
        } else {
          this.error_ = null;
          this.errorBuilder_ = null;
        }
        
        return this;
      }
      
      public Common.Fault.Builder getErrorBuilder() {
        onChanged();
        return getErrorFieldBuilder().getBuilder();
      }
      
      public Common.FaultOrBuilder getErrorOrBuilder() {
        if (this.errorBuilder_ != null) {
          return this.errorBuilder_.getMessageOrBuilder();
        }
        return this.error_ == null ? Common.Fault.getDefaultInstance() : this.error_;
      }
      
      private SingleFieldBuilderV3<Common.Fault, Common.Fault.Builder, Common.FaultOrBuilder> getErrorFieldBuilder()
      {
        if (this.errorBuilder_ == null) {
          this.errorBuilder_ = new SingleFieldBuilderV3<>(getError(), getParentForChildren(), isClean());
          
          this.error_ = null;
        }
        return this.errorBuilder_;
      }
      
      public final Builder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.setUnknownFieldsProto3(unknownFields);
      }
      
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface SaveDeviceEventsResponseOrBuilder
    extends MessageOrBuilder
  {
    public abstract boolean hasError();
    
    public abstract Common.Fault getError();
    
    public abstract Common.FaultOrBuilder getErrorOrBuilder();
  }
  
  public static final class SaveDeviceEventsRequest extends GeneratedMessageV3
    implements Events.SaveDeviceEventsRequestOrBuilder
  {
    private static final long serialVersionUID = 0L;
    private int bitField0_;
    public static final int FROM_COUNTER_FIELD_NUMBER = 1;
    private int fromCounter_;
    public static final int TO_COUNTER_FIELD_NUMBER = 2;
    private int toCounter_;
    public static final int EVENTS_FIELD_NUMBER = 3;
    private List<Model.DeviceEvent> events_;
    public static final int DEVICE_ID_FIELD_NUMBER = 4;
    private long deviceId_;
    public static final int DIRECT_FIELD_NUMBER = 5;
    private boolean direct_;
    private byte memoizedIsInitialized = -1;
    
    private SaveDeviceEventsRequest(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private SaveDeviceEventsRequest() {
      this.fromCounter_ = 0;
      this.toCounter_ = 0;
      this.events_ = Collections.emptyList();
      this.deviceId_ = 0L;
      this.direct_ = false;
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    private SaveDeviceEventsRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutableBitField0_ = 0;
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
          case 0: 
            done = true;
            break;
          case 8: 
            this.fromCounter_ = input.readUInt32();
            break;
          case 16: 
            this.toCounter_ = input.readUInt32();
            break;
          case 26: 
            if ((mutableBitField0_ & 0x4) != 4) {
              this.events_ = new ArrayList<>();
              mutableBitField0_ |= 0x4;
            }
            this.events_.add(input.readMessage(Model.DeviceEvent.parser(), extensionRegistry));
            break;
          case 32: 
            this.deviceId_ = input.readUInt64();
            break;
          case 40: 
            this.direct_ = input.readBool();
            break;
          default: 
            if (!parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag))
              done = true;
            break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        if ((mutableBitField0_ & 0x4) == 4) {
          this.events_ = Collections.unmodifiableList(this.events_);
        }
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return Events.internal_static_protocol_SaveDeviceEventsRequest_descriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return Events.internal_static_protocol_SaveDeviceEventsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(SaveDeviceEventsRequest.class, Builder.class);
    }
    
    public int getFromCounter()
    {
      return this.fromCounter_;
    }
    
    public int getToCounter() {
      return this.toCounter_;
    }
    
    public List<Model.DeviceEvent> getEventsList() {
      return this.events_;
    }
    
    public List<? extends Model.DeviceEventOrBuilder> getEventsOrBuilderList() {
      return this.events_;
    }
    
    public int getEventsCount() {
      return this.events_.size();
    }
    
    public Model.DeviceEvent getEvents(int index) {
      return this.events_.get(index);
    }
    
    public Model.DeviceEventOrBuilder getEventsOrBuilder(int index)
    {
      return this.events_.get(index);
    }
    
    public long getDeviceId()
    {
      return this.deviceId_;
    }
    
    public boolean getDirect()
    {
      return this.direct_;
    }
    
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output) throws IOException
    {
      if (this.fromCounter_ != 0) {
        output.writeUInt32(1, this.fromCounter_);
      }
      if (this.toCounter_ != 0) {
        output.writeUInt32(2, this.toCounter_);
      }
      for (int i = 0; i < this.events_.size(); i++) {
        output.writeMessage(3, this.events_.get(i));
      }
      if (this.deviceId_ != 0L) {
        output.writeUInt64(4, this.deviceId_);
      }
      if (this.direct_) {
        output.writeBool(5, this.direct_);
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      int size = this.memoizedSize;
      if (size != -1) return size;
      
      size = 0;
      if (this.fromCounter_ != 0) {
        size += CodedOutputStream.computeUInt32Size(1, this.fromCounter_);
      }
      if (this.toCounter_ != 0) {
        size += CodedOutputStream.computeUInt32Size(2, this.toCounter_);
      }
      for (int i = 0; i < this.events_.size(); i++) {
        size += CodedOutputStream.computeMessageSize(3, this.events_.get(i));
      }
      if (this.deviceId_ != 0L) {
        size += CodedOutputStream.computeUInt64Size(4, this.deviceId_);
      }
      if (this.direct_) {
        size += CodedOutputStream.computeBoolSize(5, this.direct_);
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SaveDeviceEventsRequest)) {
        return super.equals(obj);
      }
      SaveDeviceEventsRequest other = (SaveDeviceEventsRequest)obj;
      
      boolean result = true;
      result = (result) && (getFromCounter() == other.getFromCounter());
      result = (result) && (getToCounter() == other.getToCounter());
      result = (result) && (getEventsList().equals(other.getEventsList()));
      result = (result) && (getDeviceId() == other.getDeviceId());
      result = (result) && (getDirect() == other.getDirect());
      result = (result) && (this.unknownFields.equals(other.unknownFields));
      return result;
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 41;
      hash = 19 * hash + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + getFromCounter();
      hash = 37 * hash + 2;
      hash = 53 * hash + getToCounter();
      if (getEventsCount() > 0) {
        hash = 37 * hash + 3;
        hash = 53 * hash + getEventsList().hashCode();
      }
      hash = 37 * hash + 4;
      hash = 53 * hash + Internal.hashLong(getDeviceId());
      hash = 37 * hash + 5;
      hash = 53 * hash + Internal.hashBoolean(getDirect());
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    public static SaveDeviceEventsRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static SaveDeviceEventsRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static SaveDeviceEventsRequest parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static SaveDeviceEventsRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static SaveDeviceEventsRequest parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static SaveDeviceEventsRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static SaveDeviceEventsRequest parseFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static SaveDeviceEventsRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static SaveDeviceEventsRequest parseDelimitedFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static SaveDeviceEventsRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static SaveDeviceEventsRequest parseFrom(CodedInputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static SaveDeviceEventsRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static Builder newBuilder(SaveDeviceEventsRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder()
    {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }
    
    protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    public static SaveDeviceEventsRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<SaveDeviceEventsRequest> parser() {
      return PARSER;
    }
    
    public Parser<SaveDeviceEventsRequest> getParserForType()
    {
      return PARSER;
    }
    
    public SaveDeviceEventsRequest getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    private static final SaveDeviceEventsRequest DEFAULT_INSTANCE = new SaveDeviceEventsRequest();
    private static final Parser<SaveDeviceEventsRequest> PARSER = new AbstractParser<SaveDeviceEventsRequest>()
    {
      public Events.SaveDeviceEventsRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new Events.SaveDeviceEventsRequest(input, extensionRegistry);
      }
    };
    
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements Events.SaveDeviceEventsRequestOrBuilder
    {
      private int bitField0_;
      private int fromCounter_;
      private int toCounter_;
      private List<Model.DeviceEvent> events_ = Collections.emptyList();
      
      private RepeatedFieldBuilderV3<Model.DeviceEvent, Model.DeviceEvent.Builder, Model.DeviceEventOrBuilder> eventsBuilder_;
      private long deviceId_;
      private boolean direct_;
      
      public static final Descriptors.Descriptor getDescriptor()
      {
        return Events.internal_static_protocol_SaveDeviceEventsRequest_descriptor;
      }
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return Events.internal_static_protocol_SaveDeviceEventsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(Events.SaveDeviceEventsRequest.class, Builder.class);
      }
      
      private Builder()
      {
        maybeForceBuilderInitialization();
      }
      
      private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders) {
          getEventsFieldBuilder();
        }
      }
      
      public Builder clear()
      {
        super.clear();
        this.fromCounter_ = 0;
        
        this.toCounter_ = 0;
        
        if (this.eventsBuilder_ == null) {
          this.events_ = Collections.emptyList();
          this.bitField0_ &= 0xFFFFFFFB;
        } else {
          this.eventsBuilder_.clear();
        }
        this.deviceId_ = 0L;
        
        this.direct_ = false;
        
        return this;
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return Events.internal_static_protocol_SaveDeviceEventsRequest_descriptor;
      }
      
      public Events.SaveDeviceEventsRequest getDefaultInstanceForType()
      {
        return Events.SaveDeviceEventsRequest.getDefaultInstance();
      }
      
      public Events.SaveDeviceEventsRequest build()
      {
        Events.SaveDeviceEventsRequest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public Events.SaveDeviceEventsRequest buildPartial()
      {
        Events.SaveDeviceEventsRequest result = new Events.SaveDeviceEventsRequest(this);
        int toBitField0_ = 0;
        result.fromCounter_ = this.fromCounter_;
        result.toCounter_ = this.toCounter_;
        if (this.eventsBuilder_ == null) {
          if ((this.bitField0_ & 0x4) == 4) {
            this.events_ = Collections.unmodifiableList(this.events_);
            this.bitField0_ &= 0xFFFFFFFB;
          }
          result.events_ = this.events_;
        } else {
          result.events_ = this.eventsBuilder_.build();
        }
        result.deviceId_ = this.deviceId_;
        result.direct_ = this.direct_;
        result.bitField0_ = toBitField0_;
        onBuilt();
        return result;
      }
      
      public Builder clone()
      {
        return super.clone();
      }
      
      public Builder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.setField(field, value);
      }
      
      public Builder clearField(Descriptors.FieldDescriptor field)
      {
        return super.clearField(field);
      }
      
      public Builder clearOneof(Descriptors.OneofDescriptor oneof)
      {
        return super.clearOneof(oneof);
      }
      
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
      {
        return super.setRepeatedField(field, index, value);
      }
      
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.addRepeatedField(field, value);
      }
      
      public Builder mergeFrom(Message other) {
        if ((other instanceof Events.SaveDeviceEventsRequest)) {
          return mergeFrom((Events.SaveDeviceEventsRequest)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public Builder mergeFrom(Events.SaveDeviceEventsRequest other) {
        if (other == Events.SaveDeviceEventsRequest.getDefaultInstance()) return this;
        if (other.getFromCounter() != 0) {
          setFromCounter(other.getFromCounter());
        }
        if (other.getToCounter() != 0) {
          setToCounter(other.getToCounter());
        }
        if (this.eventsBuilder_ == null) {
          if (!other.events_.isEmpty()) {
            if (this.events_.isEmpty()) {
              this.events_ = other.events_;
              this.bitField0_ &= 0xFFFFFFFB;
            } else {
              ensureEventsIsMutable();
              this.events_.addAll(other.events_);
            }
            onChanged();
          }
        } else if (!other.events_.isEmpty()) {
          if (this.eventsBuilder_.isEmpty()) {
            this.eventsBuilder_.dispose();
            this.eventsBuilder_ = null;
            this.events_ = other.events_;
            this.bitField0_ &= 0xFFFFFFFB;
            this.eventsBuilder_ = (GeneratedMessageV3.alwaysUseFieldBuilders ? getEventsFieldBuilder() : null);
          } else {
            this.eventsBuilder_.addAllMessages(other.events_);
          }
        }
        if (other.getDeviceId() != 0L) {
          setDeviceId(other.getDeviceId());
        }
        if (other.getDirect()) {
          setDirect(other.getDirect());
        }
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
      {
        Events.SaveDeviceEventsRequest parsedMessage = null;
        try {
          parsedMessage = Events.SaveDeviceEventsRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e) {
          parsedMessage = (Events.SaveDeviceEventsRequest)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      public int getFromCounter()
      {
        return this.fromCounter_;
      }
      
      public Builder setFromCounter(int value) {
        
        this.fromCounter_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearFromCounter() {
        
        this.fromCounter_ = 0;
        onChanged();
        return this;
      }
      
      public int getToCounter() {
        return this.toCounter_;
      }
      
      public Builder setToCounter(int value) {
        
        this.toCounter_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearToCounter() {
        
        this.toCounter_ = 0;
        onChanged();
        return this;
      }
      
      private void ensureEventsIsMutable() {
        if ((this.bitField0_ & 0x4) != 4) {
          this.events_ = new ArrayList<>(this.events_);
          this.bitField0_ |= 0x4;
        }
      }
      
      public List<Model.DeviceEvent> getEventsList() {
        if (this.eventsBuilder_ == null) {
          return Collections.unmodifiableList(this.events_);
        }
        return this.eventsBuilder_.getMessageList();
      }
      
      public int getEventsCount()
      {
        if (this.eventsBuilder_ == null) {
          return this.events_.size();
        }
        return this.eventsBuilder_.getCount();
      }
      
      public Model.DeviceEvent getEvents(int index) {
        if (this.eventsBuilder_ == null) {
          return this.events_.get(index);
        }
        return this.eventsBuilder_.getMessage(index);
      }
      
      public Builder setEvents(int index, Model.DeviceEvent value)
      {
        if (this.eventsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureEventsIsMutable();
          this.events_.set(index, value);
          onChanged();
        } else {
          this.eventsBuilder_.setMessage(index, value);
        }
        return this;
      }
      
      public Builder setEvents(int index, Model.DeviceEvent.Builder builderForValue) {
        if (this.eventsBuilder_ == null) {
          ensureEventsIsMutable();
          this.events_.set(index, builderForValue.build());
          onChanged();
        } else {
          this.eventsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      
      public Builder addEvents(Model.DeviceEvent value) {
        if (this.eventsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureEventsIsMutable();
          this.events_.add(value);
          onChanged();
        } else {
          this.eventsBuilder_.addMessage(value);
        }
        return this;
      }
      
      public Builder addEvents(int index, Model.DeviceEvent value) {
        if (this.eventsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureEventsIsMutable();
          this.events_.add(index, value);
          onChanged();
        } else {
          this.eventsBuilder_.addMessage(index, value);
        }
        return this;
      }
      
      public Builder addEvents(Model.DeviceEvent.Builder builderForValue) {
        if (this.eventsBuilder_ == null) {
          ensureEventsIsMutable();
          this.events_.add(builderForValue.build());
          onChanged();
        } else {
          this.eventsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      
      public Builder addEvents(int index, Model.DeviceEvent.Builder builderForValue) {
        if (this.eventsBuilder_ == null) {
          ensureEventsIsMutable();
          this.events_.add(index, builderForValue.build());
          onChanged();
        } else {
          this.eventsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      
      public Builder addAllEvents(Iterable<? extends Model.DeviceEvent> values)
      {
        if (this.eventsBuilder_ == null) {
          ensureEventsIsMutable();
          AbstractMessageLite.Builder.addAll(values, this.events_);
          onChanged();
        } else {
          this.eventsBuilder_.addAllMessages(values);
        }
        return this;
      }
      
      public Builder clearEvents() {
        if (this.eventsBuilder_ == null) {
          this.events_ = Collections.emptyList();
          this.bitField0_ &= 0xFFFFFFFB;
          onChanged();
        } else {
          this.eventsBuilder_.clear();
        }
        return this;
      }
      
      public Builder removeEvents(int index) {
        if (this.eventsBuilder_ == null) {
          ensureEventsIsMutable();
          this.events_.remove(index);
          onChanged();
        } else {
          this.eventsBuilder_.remove(index);
        }
        return this;
      }
      
      public Model.DeviceEvent.Builder getEventsBuilder(int index) {
        return getEventsFieldBuilder().getBuilder(index);
      }
      
      public Model.DeviceEventOrBuilder getEventsOrBuilder(int index) {
        if (this.eventsBuilder_ == null) {
          return this.events_.get(index);
        }
        return this.eventsBuilder_.getMessageOrBuilder(index);
      }
      
      public List<? extends Model.DeviceEventOrBuilder> getEventsOrBuilderList()
      {
        if (this.eventsBuilder_ != null) {
          return this.eventsBuilder_.getMessageOrBuilderList();
        }
        return Collections.unmodifiableList(this.events_);
      }
      
      public Model.DeviceEvent.Builder addEventsBuilder() {
        return getEventsFieldBuilder().addBuilder(Model.DeviceEvent.getDefaultInstance());
      }
      
      public Model.DeviceEvent.Builder addEventsBuilder(int index) {
        return getEventsFieldBuilder().addBuilder(index, Model.DeviceEvent.getDefaultInstance());
      }
      
      public List<Model.DeviceEvent.Builder> getEventsBuilderList() {
        return getEventsFieldBuilder().getBuilderList();
      }
      
      private RepeatedFieldBuilderV3<Model.DeviceEvent, Model.DeviceEvent.Builder, Model.DeviceEventOrBuilder> getEventsFieldBuilder()
      {
        if (this.eventsBuilder_ == null) {
          this.eventsBuilder_ = new RepeatedFieldBuilderV3<>(this.events_, (this.bitField0_ & 0x4) == 4, getParentForChildren(), isClean());
          
          this.events_ = null;
        }
        return this.eventsBuilder_;
      }
      
      public long getDeviceId() {
        return this.deviceId_;
      }
      
      public Builder setDeviceId(long value) {
        
        this.deviceId_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearDeviceId() {
        
        this.deviceId_ = 0L;
        onChanged();
        return this;
      }
      
      public boolean getDirect() {
        return this.direct_;
      }
      
      public Builder setDirect(boolean value) {
        
        this.direct_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearDirect() {
        
        this.direct_ = false;
        onChanged();
        return this;
      }
      
      public final Builder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.setUnknownFieldsProto3(unknownFields);
      }
      
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface SaveDeviceEventsRequestOrBuilder
    extends MessageOrBuilder
  {
    public abstract int getFromCounter();
    
    public abstract int getToCounter();
    
    public abstract List<Model.DeviceEvent> getEventsList();
    
    public abstract Model.DeviceEvent getEvents(int index);
    
    public abstract int getEventsCount();
    
    public abstract List<? extends Model.DeviceEventOrBuilder> getEventsOrBuilderList();
    
    public abstract Model.DeviceEventOrBuilder getEventsOrBuilder(int index);
    
    public abstract long getDeviceId();
    
    public abstract boolean getDirect();
  }
  
  public static final class EventResponse extends GeneratedMessageV3
    implements Events.EventResponseOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int SAVE_DEVICE_EVENTS_FIELD_NUMBER = 1;
    private Events.SaveDeviceEventsResponse saveDeviceEvents_;
    private byte memoizedIsInitialized = -1;
    
    private EventResponse(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private EventResponse() {}
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    private EventResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
          case 0: 
            done = true;
            break;
          case 10: 
            Events.SaveDeviceEventsResponse.Builder subBuilder = null;
            if (this.saveDeviceEvents_ != null)
            {
              subBuilder = this.saveDeviceEvents_.toBuilder(); }
            this.saveDeviceEvents_ = input.readMessage(Events.SaveDeviceEventsResponse.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(this.saveDeviceEvents_);
              this.saveDeviceEvents_ = subBuilder.buildPartial();
            }
            
            break;
          default: 
            if (!parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag))
              done = true;
            break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return Events.internal_static_protocol_EventResponse_descriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return Events.internal_static_protocol_EventResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(EventResponse.class, Builder.class);
    }
    
    public boolean hasSaveDeviceEvents()
    {
      return this.saveDeviceEvents_ != null;
    }
    
    public Events.SaveDeviceEventsResponse getSaveDeviceEvents() {
      return this.saveDeviceEvents_ == null ? Events.SaveDeviceEventsResponse.getDefaultInstance() : this.saveDeviceEvents_;
    }
    
    public Events.SaveDeviceEventsResponseOrBuilder getSaveDeviceEventsOrBuilder() {
      return getSaveDeviceEvents();
    }
    
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output) throws IOException
    {
      if (this.saveDeviceEvents_ != null) {
        output.writeMessage(1, getSaveDeviceEvents());
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      int size = this.memoizedSize;
      if (size != -1) return size;
      
      size = 0;
      if (this.saveDeviceEvents_ != null) {
        size += CodedOutputStream.computeMessageSize(1, getSaveDeviceEvents());
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof EventResponse)) {
        return super.equals(obj);
      }
      EventResponse other = (EventResponse)obj;
      
      boolean result = true;
      result = (result) && (hasSaveDeviceEvents() == other.hasSaveDeviceEvents());
      if (hasSaveDeviceEvents()) {
        result = (result) && (getSaveDeviceEvents().equals(other.getSaveDeviceEvents()));
      }
      result = (result) && (this.unknownFields.equals(other.unknownFields));
      return result;
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 41;
      hash = 19 * hash + getDescriptor().hashCode();
      if (hasSaveDeviceEvents()) {
        hash = 37 * hash + 1;
        hash = 53 * hash + getSaveDeviceEvents().hashCode();
      }
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    public static EventResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static EventResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static EventResponse parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static EventResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static EventResponse parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static EventResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static EventResponse parseFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static EventResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static EventResponse parseDelimitedFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static EventResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static EventResponse parseFrom(CodedInputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static EventResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static Builder newBuilder(EventResponse prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder()
    {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }
    
    protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    public static EventResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<EventResponse> parser() {
      return PARSER;
    }
    
    public Parser<EventResponse> getParserForType()
    {
      return PARSER;
    }
    
    public EventResponse getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    private static final EventResponse DEFAULT_INSTANCE = new EventResponse();
    private static final Parser<EventResponse> PARSER = new AbstractParser<EventResponse>()
    {
      public Events.EventResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new Events.EventResponse(input, extensionRegistry);
      }
    };
    
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements Events.EventResponseOrBuilder
    {
      private Events.SaveDeviceEventsResponse saveDeviceEvents_ = null;
      
      private SingleFieldBuilderV3<Events.SaveDeviceEventsResponse, Events.SaveDeviceEventsResponse.Builder, Events.SaveDeviceEventsResponseOrBuilder> saveDeviceEventsBuilder_;
      
      public static final Descriptors.Descriptor getDescriptor()
      {
        return Events.internal_static_protocol_EventResponse_descriptor;
      }
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return Events.internal_static_protocol_EventResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(Events.EventResponse.class, Builder.class);
      }
      
      private Builder()
      {
        maybeForceBuilderInitialization();
      }
      
      private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders);
      }
      
      public Builder clear()
      {
        super.clear();
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEvents_ = null;
        } else {
          this.saveDeviceEvents_ = null;
          this.saveDeviceEventsBuilder_ = null;
        }
        return this;
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return Events.internal_static_protocol_EventResponse_descriptor;
      }
      
      public Events.EventResponse getDefaultInstanceForType()
      {
        return Events.EventResponse.getDefaultInstance();
      }
      
      public Events.EventResponse build()
      {
        Events.EventResponse result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public Events.EventResponse buildPartial()
      {
        Events.EventResponse result = new Events.EventResponse(this);
        if (this.saveDeviceEventsBuilder_ == null) {
          result.saveDeviceEvents_ = this.saveDeviceEvents_;
        } else {
          result.saveDeviceEvents_ = this.saveDeviceEventsBuilder_.build();
        }
        onBuilt();
        return result;
      }
      
      public Builder clone()
      {
        return super.clone();
      }
      
      public Builder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.setField(field, value);
      }
      
      public Builder clearField(Descriptors.FieldDescriptor field)
      {
        return super.clearField(field);
      }
      
      public Builder clearOneof(Descriptors.OneofDescriptor oneof)
      {
        return super.clearOneof(oneof);
      }
      
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
      {
        return super.setRepeatedField(field, index, value);
      }
      
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.addRepeatedField(field, value);
      }
      
      public Builder mergeFrom(Message other) {
        if ((other instanceof Events.EventResponse)) {
          return mergeFrom((Events.EventResponse)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public Builder mergeFrom(Events.EventResponse other) {
        if (other == Events.EventResponse.getDefaultInstance()) return this;
        if (other.hasSaveDeviceEvents()) {
          mergeSaveDeviceEvents(other.getSaveDeviceEvents());
        }
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
      {
        Events.EventResponse parsedMessage = null;
        try {
          parsedMessage = Events.EventResponse.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e) {
          parsedMessage = (Events.EventResponse)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      public boolean hasSaveDeviceEvents()
      {
        return (this.saveDeviceEventsBuilder_ != null) || (this.saveDeviceEvents_ != null);
      }
      
      public Events.SaveDeviceEventsResponse getSaveDeviceEvents() {
        if (this.saveDeviceEventsBuilder_ == null) {
          return this.saveDeviceEvents_ == null ? Events.SaveDeviceEventsResponse.getDefaultInstance() : this.saveDeviceEvents_;
        }
        return this.saveDeviceEventsBuilder_.getMessage();
      }
      
      public Builder setSaveDeviceEvents(Events.SaveDeviceEventsResponse value)
      {
        if (this.saveDeviceEventsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          
          this.saveDeviceEvents_ = value;
          onChanged();
        } else {
          this.saveDeviceEventsBuilder_.setMessage(value);
        }
        
        return this;
      }
      
      public Builder setSaveDeviceEvents(Events.SaveDeviceEventsResponse.Builder builderForValue) {
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEvents_ = builderForValue.build();
          onChanged();
        } else {
          this.saveDeviceEventsBuilder_.setMessage(builderForValue.build());
        }
        
        return this;
      }
      
      public Builder mergeSaveDeviceEvents(Events.SaveDeviceEventsResponse value) {
        if (this.saveDeviceEventsBuilder_ == null) {
          if (this.saveDeviceEvents_ != null) {
            this.saveDeviceEvents_ = Events.SaveDeviceEventsResponse.newBuilder(this.saveDeviceEvents_).mergeFrom(value).buildPartial();
          } else {
            this.saveDeviceEvents_ = value;
          }
          onChanged();
        } else {
          this.saveDeviceEventsBuilder_.mergeFrom(value);
        }
        
        return this;
      }
      
      public Builder clearSaveDeviceEvents() {
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEvents_ = null;
          onChanged();
        } else {
          this.saveDeviceEvents_ = null;
          this.saveDeviceEventsBuilder_ = null;
        }
        
        return this;
      }
      
      public Events.SaveDeviceEventsResponse.Builder getSaveDeviceEventsBuilder() {
        onChanged();
        return getSaveDeviceEventsFieldBuilder().getBuilder();
      }
      
      public Events.SaveDeviceEventsResponseOrBuilder getSaveDeviceEventsOrBuilder() {
        if (this.saveDeviceEventsBuilder_ != null) {
          return this.saveDeviceEventsBuilder_.getMessageOrBuilder();
        }
        return this.saveDeviceEvents_ == null ? Events.SaveDeviceEventsResponse.getDefaultInstance() : this.saveDeviceEvents_;
      }
      
      private SingleFieldBuilderV3<Events.SaveDeviceEventsResponse, Events.SaveDeviceEventsResponse.Builder, Events.SaveDeviceEventsResponseOrBuilder> getSaveDeviceEventsFieldBuilder()
      {
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEventsBuilder_ = new SingleFieldBuilderV3<>(getSaveDeviceEvents(), getParentForChildren(), isClean());
          
          this.saveDeviceEvents_ = null;
        }
        return this.saveDeviceEventsBuilder_;
      }
      
      public final Builder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.setUnknownFieldsProto3(unknownFields);
      }
      
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface EventResponseOrBuilder
    extends MessageOrBuilder
  {
    public abstract boolean hasSaveDeviceEvents();
    
    public abstract Events.SaveDeviceEventsResponse getSaveDeviceEvents();
    
    public abstract Events.SaveDeviceEventsResponseOrBuilder getSaveDeviceEventsOrBuilder();
  }
  
  public static final class EventRequest extends GeneratedMessageV3
    implements Events.EventRequestOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int SAVE_DEVICE_EVENTS_FIELD_NUMBER = 1;
    private Events.SaveDeviceEventsRequest saveDeviceEvents_;
    private byte memoizedIsInitialized = -1;
    
    private EventRequest(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private EventRequest() {}
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    private EventRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
          case 0: 
            done = true;
            break;
          case 10: 
            Events.SaveDeviceEventsRequest.Builder subBuilder = null;
            if (this.saveDeviceEvents_ != null)
            {
              subBuilder = this.saveDeviceEvents_.toBuilder(); }
            this.saveDeviceEvents_ = input.readMessage(Events.SaveDeviceEventsRequest.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(this.saveDeviceEvents_);
              this.saveDeviceEvents_ = subBuilder.buildPartial();
            }
            
            break;
          default: 
            if (!parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag))
              done = true;
            break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return Events.internal_static_protocol_EventRequest_descriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return Events.internal_static_protocol_EventRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(EventRequest.class, Builder.class);
    }
    
    public boolean hasSaveDeviceEvents()
    {
      return this.saveDeviceEvents_ != null;
    }
    
    public Events.SaveDeviceEventsRequest getSaveDeviceEvents() {
      return this.saveDeviceEvents_ == null ? Events.SaveDeviceEventsRequest.getDefaultInstance() : this.saveDeviceEvents_;
    }
    
    public Events.SaveDeviceEventsRequestOrBuilder getSaveDeviceEventsOrBuilder() {
      return getSaveDeviceEvents();
    }
    
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output) throws IOException
    {
      if (this.saveDeviceEvents_ != null) {
        output.writeMessage(1, getSaveDeviceEvents());
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      int size = this.memoizedSize;
      if (size != -1) return size;
      
      size = 0;
      if (this.saveDeviceEvents_ != null) {
        size += CodedOutputStream.computeMessageSize(1, getSaveDeviceEvents());
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof EventRequest)) {
        return super.equals(obj);
      }
      EventRequest other = (EventRequest)obj;
      
      boolean result = true;
      result = (result) && (hasSaveDeviceEvents() == other.hasSaveDeviceEvents());
      if (hasSaveDeviceEvents()) {
        result = (result) && (getSaveDeviceEvents().equals(other.getSaveDeviceEvents()));
      }
      result = (result) && (this.unknownFields.equals(other.unknownFields));
      return result;
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 41;
      hash = 19 * hash + getDescriptor().hashCode();
      if (hasSaveDeviceEvents()) {
        hash = 37 * hash + 1;
        hash = 53 * hash + getSaveDeviceEvents().hashCode();
      }
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    public static EventRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static EventRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static EventRequest parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static EventRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static EventRequest parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static EventRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static EventRequest parseFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static EventRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static EventRequest parseDelimitedFrom(InputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static EventRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static EventRequest parseFrom(CodedInputStream input) throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static EventRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return 
        GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static Builder newBuilder(EventRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder()
    {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }
    
    protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    public static EventRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<EventRequest> parser() {
      return PARSER;
    }
    
    public Parser<EventRequest> getParserForType()
    {
      return PARSER;
    }
    
    public EventRequest getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    private static final EventRequest DEFAULT_INSTANCE = new EventRequest();
    private static final Parser<EventRequest> PARSER = new AbstractParser<EventRequest>()
    {
      public Events.EventRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new Events.EventRequest(input, extensionRegistry);
      }
    };
    
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements Events.EventRequestOrBuilder
    {
      private Events.SaveDeviceEventsRequest saveDeviceEvents_ = null;
      
      private SingleFieldBuilderV3<Events.SaveDeviceEventsRequest, Events.SaveDeviceEventsRequest.Builder, Events.SaveDeviceEventsRequestOrBuilder> saveDeviceEventsBuilder_;
      
      public static final Descriptors.Descriptor getDescriptor()
      {
        return Events.internal_static_protocol_EventRequest_descriptor;
      }
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return Events.internal_static_protocol_EventRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(Events.EventRequest.class, Builder.class);
      }
      
      private Builder()
      {
        maybeForceBuilderInitialization();
      }
      
      private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders);
      }
      
      public Builder clear()
      {
        super.clear();
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEvents_ = null;
        } else {
          this.saveDeviceEvents_ = null;
          this.saveDeviceEventsBuilder_ = null;
        }
        return this;
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return Events.internal_static_protocol_EventRequest_descriptor;
      }
      
      public Events.EventRequest getDefaultInstanceForType()
      {
        return Events.EventRequest.getDefaultInstance();
      }
      
      public Events.EventRequest build()
      {
        Events.EventRequest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public Events.EventRequest buildPartial()
      {
        Events.EventRequest result = new Events.EventRequest(this);
        if (this.saveDeviceEventsBuilder_ == null) {
          result.saveDeviceEvents_ = this.saveDeviceEvents_;
        } else {
          result.saveDeviceEvents_ = this.saveDeviceEventsBuilder_.build();
        }
        onBuilt();
        return result;
      }
      
      public Builder clone()
      {
        return super.clone();
      }
      
      public Builder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.setField(field, value);
      }
      
      public Builder clearField(Descriptors.FieldDescriptor field)
      {
        return super.clearField(field);
      }
      
      public Builder clearOneof(Descriptors.OneofDescriptor oneof)
      {
        return super.clearOneof(oneof);
      }
      
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
      {
        return super.setRepeatedField(field, index, value);
      }
      
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return super.addRepeatedField(field, value);
      }
      
      public Builder mergeFrom(Message other) {
        if ((other instanceof Events.EventRequest)) {
          return mergeFrom((Events.EventRequest)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public Builder mergeFrom(Events.EventRequest other) {
        if (other == Events.EventRequest.getDefaultInstance()) return this;
        if (other.hasSaveDeviceEvents()) {
          mergeSaveDeviceEvents(other.getSaveDeviceEvents());
        }
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
      {
        Events.EventRequest parsedMessage = null;
        try {
          parsedMessage = Events.EventRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e) {
          parsedMessage = (Events.EventRequest)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      public boolean hasSaveDeviceEvents()
      {
        return (this.saveDeviceEventsBuilder_ != null) || (this.saveDeviceEvents_ != null);
      }
      
      public Events.SaveDeviceEventsRequest getSaveDeviceEvents() {
        if (this.saveDeviceEventsBuilder_ == null) {
          return this.saveDeviceEvents_ == null ? Events.SaveDeviceEventsRequest.getDefaultInstance() : this.saveDeviceEvents_;
        }
        return this.saveDeviceEventsBuilder_.getMessage();
      }
      
      public Builder setSaveDeviceEvents(Events.SaveDeviceEventsRequest value)
      {
        if (this.saveDeviceEventsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          
          this.saveDeviceEvents_ = value;
          onChanged();
        } else {
          this.saveDeviceEventsBuilder_.setMessage(value);
        }
        
        return this;
      }
      
      public Builder setSaveDeviceEvents(Events.SaveDeviceEventsRequest.Builder builderForValue) {
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEvents_ = builderForValue.build();
          onChanged();
        } else {
          this.saveDeviceEventsBuilder_.setMessage(builderForValue.build());
        }
        
        return this;
      }
      
      public Builder mergeSaveDeviceEvents(Events.SaveDeviceEventsRequest value) {
        if (this.saveDeviceEventsBuilder_ == null) {
          if (this.saveDeviceEvents_ != null) {
            this.saveDeviceEvents_ = Events.SaveDeviceEventsRequest.newBuilder(this.saveDeviceEvents_).mergeFrom(value).buildPartial();
          } else {
            this.saveDeviceEvents_ = value;
          }
          onChanged();
        } else {
          this.saveDeviceEventsBuilder_.mergeFrom(value);
        }
        
        return this;
      }
      
      public Builder clearSaveDeviceEvents() {
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEvents_ = null;
          onChanged();
        } else {
          this.saveDeviceEvents_ = null;
          this.saveDeviceEventsBuilder_ = null;
        }
        
        return this;
      }
      
      public Events.SaveDeviceEventsRequest.Builder getSaveDeviceEventsBuilder() {
        onChanged();
        return getSaveDeviceEventsFieldBuilder().getBuilder();
      }
      
      public Events.SaveDeviceEventsRequestOrBuilder getSaveDeviceEventsOrBuilder() {
        if (this.saveDeviceEventsBuilder_ != null) {
          return this.saveDeviceEventsBuilder_.getMessageOrBuilder();
        }
        return this.saveDeviceEvents_ == null ? Events.SaveDeviceEventsRequest.getDefaultInstance() : this.saveDeviceEvents_;
      }
      
      private SingleFieldBuilderV3<Events.SaveDeviceEventsRequest, Events.SaveDeviceEventsRequest.Builder, Events.SaveDeviceEventsRequestOrBuilder> getSaveDeviceEventsFieldBuilder()
      {
        if (this.saveDeviceEventsBuilder_ == null) {
          this.saveDeviceEventsBuilder_ = new SingleFieldBuilderV3<>(getSaveDeviceEvents(), getParentForChildren(), isClean());
          
          this.saveDeviceEvents_ = null;
        }
        return this.saveDeviceEventsBuilder_;
      }
      
      public final Builder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.setUnknownFieldsProto3(unknownFields);
      }
      
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface EventRequestOrBuilder
    extends MessageOrBuilder
  {
    public abstract boolean hasSaveDeviceEvents();
    
    public abstract Events.SaveDeviceEventsRequest getSaveDeviceEvents();
    
    public abstract Events.SaveDeviceEventsRequestOrBuilder getSaveDeviceEventsOrBuilder();
  }
}
