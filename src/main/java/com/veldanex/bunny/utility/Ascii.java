package com.veldanex.bunny.utility;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between text and its US-ASCII bytes, one byte per character. A character outside
 * ASCII is written as '?', and a byte above 0x7f reads as U+FFFD. Null gives null.
 */
public class Ascii {
    public static String convert(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] convert(String string) {
        if (string == null) {
            return null;
        }
        return string.getBytes(StandardCharsets.US_ASCII);
    }
}
