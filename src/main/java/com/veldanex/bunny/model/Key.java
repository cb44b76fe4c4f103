/*
 * Snapshot of one protocol key, with its identifier, kind, value bytes, counter and signature,
 * copied once from the protobuf message. There are no setters, and the getters hand back the
 * stored byte arrays directly rather than copies.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;

public class Key extends LockableEntity {
    private ID mID;
    private com.veldanex.protocol.Model.Key.Kind mKind;
    private byte[] mValue;
    private int mCounter;
    private byte[] mSignature;

    public Key(com.veldanex.protocol.Model.Key proto) {
        mID = new ID(proto.getKeyId());
        mKind = proto.getKind();
        mValue = proto.getValue().toByteArray();
        mCounter = proto.getCounter();
        mSignature = proto.getSignature().toByteArray();
    }

    public ID getID() { return mID; }
    public com.veldanex.protocol.Model.Key.Kind getKind() { return mKind; }
    public byte[] getValue() { return mValue; }
    public int getCounter() { return mCounter; }
    public byte[] getSignature() { return mSignature; }
}
