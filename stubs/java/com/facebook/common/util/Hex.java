// Stand-in for fresco's Hex (com.facebook.common.util): bytes as lowercase hex text, for logs.
package com.facebook.common.util;

public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * With zeroTerminated set, stops at the first zero byte.
     */
    public static String encodeHex(byte[] array, boolean zeroTerminated) {
        StringBuilder text = new StringBuilder(array.length * 2);
        for (byte b : array) {
            if (zeroTerminated && b == 0) {
                break;
            }
            text.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return text.toString();
    }
}
