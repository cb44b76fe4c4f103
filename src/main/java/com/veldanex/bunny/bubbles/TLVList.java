/*
 * Holds an ordered list of TLV elements and converts it to and from bytes, each element being one
 * type byte, a varint length and that many value bytes. The byte-array constructor decodes a whole
 * message; encode writes the elements in list order, so the order in which callers add or insert
 * elements is the order on the wire. The Collection methods pass straight through to the backing
 * ArrayList.
 */
package com.veldanex.bunny.bubbles;

import android.support.annotation.NonNull;

import com.facebook.common.util.Hex;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The Class TLVList. Specialized collection for TLVElements
 */
public class TLVList implements Collection<TLVElement> {

    /**
     * The elements.
     */
    private final ArrayList<TLVElement> mElements;

    /**
     * Instantiates a new, empty TLV list.
     */
    public TLVList() {
        mElements = new ArrayList<>();
    }

    /**
     * Instantiates a new TLV list by decoding the given bytes.
     *
     * @param message the encoded TLV elements
     */
    public TLVList(byte[] message) throws IOException {
        CodedInputStream stream = CodedInputStream.newInstance(message);
        mElements = new ArrayList<>();

        // Reads elements until the input is used up; a truncated element makes the stream throw
        // IOException, so no partly decoded list is returned.
        while (!stream.isAtEnd()) {
            // Read out the type
            int type = stream.readRawByte() & 0xFF;
            int length = stream.readRawVarint32();
            byte[] value = stream.readRawBytes(length);
            mElements.add(new TLVElement(type, value));
        }
    }

    /**
     * Encode.
     *
     * @return the byte[]
     */
    public byte[] encode() throws IOException {
        // The first pass sizes the output exactly, because the second pass returns the whole
        // backing array; any mismatch between the two passes would leave trailing zeros or
        // overflow. For example a type with a 4-byte value takes 1 + 1 + 4 = 6 bytes, and a
        // 300-byte value needs a 2-byte varint length.
        int messageLength = 0;

        for (TLVElement element : mElements) {
            messageLength++;
            // A null value is encoded as length 0 with no value bytes, the same bytes as an empty
            // array.
            if (element.value == null) {
                messageLength += CodedOutputStream.computeUInt32SizeNoTag(0);
            } else {
                messageLength += CodedOutputStream.computeUInt32SizeNoTag(element.value.length);
                messageLength += element.value.length;
            }
        }

        ByteBuffer buffer = ByteBuffer.allocate(messageLength);
        CodedOutputStream stream = CodedOutputStream.newInstance(buffer);

        for (TLVElement element : mElements) {
            // Only the low 8 bits of the type are written, so types must be within 0 to 255 to
            // decode back to the same number.
            stream.write((byte) element.type);
            if (element.value == null) {
                stream.writeUInt32NoTag(0);
            } else {
                stream.writeUInt32NoTag(element.value.length);
                stream.write(element.value, 0, element.value.length);
            }

        }

        stream.flush();

        byte[] result = buffer.array();

        L.v("TLV encoded: %s", Hex.encodeHex(result, false));
        return result;
    }

    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();

        for (TLVElement element : mElements) {
            builder.append(element.toString());
            // Every element, the last included, is followed by a comma and space.
            builder.append(", ");
        }
        return builder.toString();
    }


    // Collection stuff

    @Override
    public int size() {
        return mElements.size();
    }

    @Override
    public boolean isEmpty() {
        return mElements.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return mElements.contains(o);
    }

    @NonNull
    @Override
    public Iterator<TLVElement> iterator() {
        return mElements.iterator();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return mElements.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] t) {
        return mElements.toArray(t);
    }

    @Override
    public boolean add(TLVElement tlvElement) {
        return mElements.add(tlvElement);
    }

    /**
     * Inserts at position i, shifting later elements, and so changes their position in the encoded
     * output.
     */
    public void addIndex(int i, TLVElement tlvElement) {
        mElements.add(i, tlvElement);
    }

    @Override
    public boolean remove(Object o) {
        return mElements.remove(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return mElements.containsAll(collection);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends TLVElement> collection) {
        return mElements.addAll(collection);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        return mElements.removeAll(collection);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        return mElements.retainAll(collection);
    }

    @Override
    public void clear() {
        mElements.clear();
    }
}
