package com.veldanex.bunny.bubbles;

import com.facebook.common.util.Hex;

/**
 * One type-length-value element of a TLVList. The length is not stored; it is the length of
 * value, and a null value is encoded the same as an empty one.
 */
public class TLVElement {

    /**
     * The type byte, 0 to 255 when decoded.
     */
    public int type;

    /**
     * The value bytes; may be null.
     */
    public byte[] value;

    public TLVElement(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    /**
     * The type in decimal and the value in hex, for example type 7 with {0x01, 0xab} gives
     * "7: 01ab". A null value gives "7: null".
     */
    @Override
    public String toString() {
        return type + ": " + (value == null ? "null" : Hex.encodeHex(value, false));
    }
}
