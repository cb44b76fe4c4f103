/*
 * Holds one six-byte hardware address together with its type and purpose, built either from a
 * colon-separated hex string or from a protobuf message. Both constructors fill the raw bytes
 * first and then call makeAddress, which derives the display string and the type-prefixed key that
 * hashCode uses. Equality and hashing use only the type and the formatted address, not the
 * purpose, so merge can change the purpose without moving the object inside a hash-based
 * collection. toProto and toJSON read under the inherited read lock, and merge writes under the
 * write lock.
 */
package com.veldanex.bunny.model;

import com.veldanex.protocol.Model.MACAddress;
import com.veldanex.protocol.Model.MACAddress.Purpose;
import com.veldanex.protocol.Model.MACAddress.Type;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.protobuf.ByteString;

public class HardwareMAC extends LockableEntity {
    private String mAddress;
    private String mHashAddress;
    /**
     * Source of truth for the address; mAddress and mHashAddress are derived from it by
     * makeAddress and must be rebuilt whenever it changes.
     */
    private byte[] mRaw;
    private Type mType;
    private Purpose mPurpose;

    private static final int MAC_LENGTH = 6;

    /**
     * Parses text such as "aa:bb:cc:dd:ee:ff": each part is read as base 16 and narrowed to a
     * byte, so "ff" becomes 255 and is stored as -1. Fewer than six parts throws an index
     * exception, a non-hex part throws NumberFormatException, and parts after the sixth are
     * ignored. The purpose always starts as None.
     */
    public HardwareMAC(Type type, String address) {
        mType = type;
        mPurpose = Purpose.None;
        String[] octets = address.split(":");
        mRaw = new byte[MAC_LENGTH];
        for (int i = 0; i < MAC_LENGTH; i++) {
            mRaw[i] = (byte) Integer.parseInt(octets[i], 16);
        }
        makeAddress();
    }

    /**
     * The byte length is not checked, so the formatted address has as many octets as the message
     * carries.
     */
    HardwareMAC(MACAddress proto) {
        mRaw = proto.getAddress().toByteArray();
        mPurpose = proto.getPurpose();
        mType = proto.getType();
        makeAddress();
    }

    public Purpose getPurpose() { return mPurpose; }

    /**
     * Only the purpose is taken from the other address; type and bytes stay as they are. Returns
     * true only when the purpose actually differed.
     */
    public boolean merge(HardwareMAC mac) {
        boolean changed = false;
        _lock.writeLock().lock();
        Purpose purpose = mac.getPurpose();
        if (!purpose.equals(mPurpose)) {
            mPurpose = purpose;
            changed = true;
        }
        _lock.writeLock().unlock();
        return changed;
    }

    public MACAddress toProto() {
        _lock.readLock().lock();
        MACAddress.Builder mac = MACAddress.newBuilder();
        mac.setPurpose(mPurpose);
        mac.setAddress(ByteString.copyFrom(mRaw));
        mac.setType(mType);
        _lock.readLock().unlock();
        return mac.build();
    }

    @Override
    public String toString() {
        return mAddress;
    }

    @Override
    public int hashCode() {
        return mHashAddress.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!HardwareMAC.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final HardwareMAC other = (HardwareMAC) obj;
        if (this.mType.compareTo(other.mType) != 0) {
            return false;
        }
        if (!this.mAddress.equals(other.mAddress)) {
            return false;
        }

        return true;
    }

    private void makeAddress() {
        StringBuilder builder = new StringBuilder();
        for (byte b : mRaw) {
            if (builder.length() > 0) {
                builder.append(":");
            }
            // Masking with 0xFF widens the signed byte to 0..255 before formatting, so a stored -1
            // prints as "FF" rather than a sign-extended value.
            builder.append(String.format("%02X", b & 0xFF));
        }
        mAddress = builder.toString();
        mHashAddress = mType.toString() + "-" + mAddress;
    }

    public WritableMap toJSON() {
        _lock.readLock().lock();
        WritableMap mac = new WritableNativeMap();
        // Sends the same type-prefixed text that hashCode is built on; type and purpose go out as
        // their protobuf enum numbers.
        mac.putString("mac", mType.toString() + "-" + mAddress);
        mac.putInt("type", mType.getNumber());
        mac.putInt("purpose", mPurpose.getNumber());
        _lock.readLock().unlock();
        return mac;
    }
}
