package com.veldanex.bunny.utility;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between text and its UTF-8 bytes. Null gives null.
 */
public class UTF8 {
    public static String convert(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] convert(String string) {
        if (string == null) {
            return null;
        }
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
