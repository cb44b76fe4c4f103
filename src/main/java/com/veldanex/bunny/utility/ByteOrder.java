/*
 * Converts between integers or small floats and their byte encodings in either byte order. Writers
 * encode a long through a ByteBuffer and keep the four bytes holding its low 32 bits. Readers
 * build values from bytes at an offset, masking each with 0xff so sign extension cannot leak in.
 * Only UInt32BESafe tolerates a buffer shorter than start plus the width.
 */
package com.veldanex.bunny.utility;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteOrder {
    public static byte[] UInt32BE (final long val) {
        byte[] buffer = new byte[Long.SIZE / 8];
        ByteBuffer.wrap(buffer).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(val);
        // Big-endian puts the low 32 bits in bytes 4 to 7, so 0x01020304 gives 01 02 03 04.
        return Arrays.copyOfRange(buffer, (Long.SIZE / Byte.SIZE) / 2, (Long.SIZE / Byte.SIZE));
    }

    public static byte[] UInt32LE (final long val) {
        byte[] buffer = new byte[Long.SIZE / 8];
        ByteBuffer.wrap(buffer).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(val);
        // Little-endian puts the low 32 bits first, in bytes 0 to 3, so 0x01020304 gives 04 03 02
        // 01.
        return Arrays.copyOfRange(buffer, 0, (Long.SIZE / Byte.SIZE) / 2);
    }

    public static int UInt16BE(final byte[] buff) {
        return (0xff & buff[0]) << 8 | (0xff & buff[1]);
    }

    public static int UInt16BE(final byte[] buff, final int start) {
        return (0xff & buff[start + 0]) << 8 | (0xff & buff[start + 1]);
    }

    public static int UInt16LE(final byte[] buff, final int start) {
        return (0xff & buff[start + 1]) << 8 | (0xff & buff[start + 0]);
    }

    public static long UInt32BE (final byte[] buff, final int start) {
        // Each byte is cast to long before shifting, so a top byte such as 0xff shifted by 24
        // stays positive.
        return (
            (long) (0xff & buff[start + 0]) << 24  |
            (long) (0xff & buff[start + 1]) << 16  |
            (long) (0xff & buff[start + 2]) << 8   |
            (long) (0xff & buff[start + 3]) << 0
        );
    }

    public static long UInt32BESafe (final byte[] buff, final int start) {
        // number of bytes actually available, missing low bytes stay zero
        final int buffLen = Math.min(buff.length - start, 4);
        long b1 = 0;
        long b2 = 0;
        long b3 = 0;
        long b4 = 0;
        // Cases fall through, so n available bytes fill b1 up to the nth; with two left the result
        // is b1 << 24 | b2 << 16, and zero or fewer gives 0.
        switch (buffLen) {
            case 4:
                b4 = 0xff & buff[start + 3];
            case 3:
                b3 = 0xff & buff[start + 2];
            case 2:
                b2 = 0xff & buff[start + 1];
            case 1:
                b1 = 0xff & buff[start + 0];
            default: 
                break;
        }
        return (b1 << 24  | b2 << 16  | b3 << 8   | b4 << 0);
    }

    public static long UInt32LE(final byte[] buff) {
        return UInt32LE(buff, 0);
    }

    public static long UInt32LE(final byte[] buff, final int start) {
        return (
            (long) (0xff & buff[start + 0]) |
            (long) (0xff & buff[start + 1]) << 8  |
            (long) (0xff & buff[start + 2]) << 16 |
            (long) (0xff & buff[start + 3]) << 24
        );
    }

    public static long Int64BE (final byte[] buff, final int start) {
        return (
            (long) (0xff & buff[start + 0]) << 56 |
            (long) (0xff & buff[start + 1]) << 48  |
            (long) (0xff & buff[start + 2]) << 40  |
            (long) (0xff & buff[start + 3]) << 32  |
            (long) (0xff & buff[start + 4]) << 24  |
            (long) (0xff & buff[start + 5]) << 16  |
            (long) (0xff & buff[start + 6]) << 8   |
            (long) (0xff & buff[start + 7]) << 0
        );
    }

    /**
     * A zero exponent field gives a signed zero. Otherwise 0x38000000 rebiases the exponent by
     * 112, so 0x3C00 becomes 0x3F800000, which is 1.0f; an all-ones exponent field by 224, giving
     * infinity or NaN.
     */
    public static float float16ToFloat32(int iVal16Bit) {
        return Float.intBitsToFloat(((iVal16Bit & 0x7c00) == 0 ? 0 : ((iVal16Bit & 0x7fff) << 13) + ((iVal16Bit & 0x7c00) == 0x7c00 ? 0x70000000 : 0x38000000))
                | (iVal16Bit & 0x8000) << 16);
    }

    public static float float8ToFloat32(byte fVal8Bit) {
        // Bits 4 to 6 are an exponent rebiased from 3 to 127, bit 7 becomes the sign and the low
        // four bits become the top of the mantissa; 0x30 decodes to 1.0f.
        return Float.intBitsToFloat(((fVal8Bit & 0x70) >> 4) - 3 + 127 << 23 | (fVal8Bit & 0x80) >> 7 << 31 | (fVal8Bit & 0xf) << 19);
    }

}
