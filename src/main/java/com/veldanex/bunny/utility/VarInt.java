/*
 * Decodes one protobuf base-128 varint from a byte array, starting at the given offset.
 */
package com.veldanex.bunny.utility;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public class VarInt {

    public static int Read(byte[] buffer, int start) throws IOException  {
        CodedInputStream stream = CodedInputStream.newInstance(buffer, start, buffer.length - start);
        return stream.readRawVarint32();
    }
}
