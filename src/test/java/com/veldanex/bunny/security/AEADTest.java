/*
 * Checks AEAD.encrypt and AEAD.decrypt against fixed ChaCha20-Poly1305 bytes taken from
 * libsodium's original construction. libsodium is first called directly with associated data to
 * confirm the vector, and then the app's methods, which pass no associated data, must reproduce
 * the second sealed array and refuse a changed tag.
 */
package com.veldanex.bunny.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.veldanex.bunny.BunnyException;

import org.junit.Test;
import org.libsodium.jni.Sodium;

/**
 * The original (8-byte nonce) ChaCha20-Poly1305, checked against libsodium's published test
 * vector (test/default/aead_chacha20poly1305.c and .exp).
 */
public class AEADTest {

    private static final byte[] KEY = hex("4290bcb154173531f314af57f3be3b50"
            + "06da371ece272afa1b5dbdd1100a1007");
    private static final byte[] NONCE = hex("cd7cf67be39c794a");
    private static final byte[] AD = hex("87e229d4500845a079c0");
    private static final byte[] MESSAGE = hex("86d09974840bded2a5ca");

    /** Ciphertext and tag with AD, as libsodium prints it. */
    private static final byte[] SEALED_WITH_AD = hex("e3e446f7ede9a19b62a4"
            + "677dabf4e3d24b876bb284753896e1d6");
    /** Ciphertext and tag without AD (the app passes none). */
    private static final byte[] SEALED = hex("e3e446f7ede9a19b62a4"
            + "69e7789bcd954e658ed38423e23161dc");

    @Test
    public void matchesLibsodiumTestVector() throws BunnyException {
        // The sealed output is the message plus a 16-byte tag.
        byte[] sealed = new byte[MESSAGE.length + 16];
        int[] sealedLength = new int[1];
        // The empty array fills libsodium's nsec argument; a return of 0 means success.
        assertEquals(0, Sodium.crypto_aead_chacha20poly1305_encrypt(sealed, sealedLength,
                MESSAGE, MESSAGE.length, AD, AD.length, new byte[0], NONCE, KEY));
        assertArrayEquals(SEALED_WITH_AD, sealed);
        // The length libsodium writes back must equal the whole buffer, that is, the message
        // length plus 16.
        assertEquals(sealed.length, sealedLength[0]);

        assertArrayEquals(SEALED, AEAD.encrypt(MESSAGE, KEY, NONCE));
        assertArrayEquals(MESSAGE, AEAD.decrypt(SEALED, KEY, NONCE));
    }

    @Test
    public void changedTagIsRefused() {
        byte[] forged = SEALED.clone();
        // Flips the low bit of the last byte, which lies in the tag, so authentication must fail.
        forged[forged.length - 1] ^= 0x01;

        assertThrows(BunnyException.class, () -> AEAD.decrypt(forged, KEY, NONCE));
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parses each pair of hex digits in base 16; the cast wraps values above 127, so "cd"
            // gives 205, which is stored as -51. An odd trailing digit is dropped.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
