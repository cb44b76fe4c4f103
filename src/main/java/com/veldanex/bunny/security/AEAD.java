/*
 * Seals and opens data with ChaCha20-Poly1305 through libsodium's JNI binding, with empty
 * additional data and a key and nonce from the caller. Ciphertext is the plaintext length plus the
 * tag length from crypto_aead_chacha20poly1305_abytes. Decrypt sizes its output by subtracting
 * that length, and encrypt sizes its output by adding it. A nonzero libsodium result becomes
 * BunnyException code 1001.
 */
package com.veldanex.bunny.security;

import com.veldanex.bunny.BunnyException;
import com.facebook.common.util.Hex;
import com.michaelflisar.lumberjack.L;

import org.libsodium.jni.Sodium;

public class AEAD {
    public static byte[] decrypt(byte[] ciphertext, byte key[], byte nonce[]) throws BunnyException {
        // A ciphertext shorter than the tag gives a negative size here, and the allocation throws
        // before libsodium runs.
        byte plaintext[] = new byte[ciphertext.length - Sodium.crypto_aead_chacha20poly1305_abytes()];
        int plaintext_len[] = new int[1];
        plaintext_len[0] = plaintext.length;

        if (0 != Sodium.crypto_aead_chacha20poly1305_decrypt(plaintext, plaintext_len,
                new byte[0], ciphertext, ciphertext.length, new byte[0], 0,
                nonce, key)) {
            throw new BunnyException(1001, "decryption failure");
        }

        return plaintext;
    }

    public static byte[] encrypt(byte plaintext[], byte key[], byte nonce[]) throws BunnyException {
        L.v("encrypting %d bytes", plaintext.length);
        byte ciphertext[] = new byte[plaintext.length + Sodium.crypto_aead_chacha20poly1305_abytes()];
        int ciphertext_len[] = new int[1];
        ciphertext_len[0] = plaintext.length;

        if (0 != Sodium.crypto_aead_chacha20poly1305_encrypt(ciphertext, ciphertext_len,
                plaintext, plaintext.length, new byte[0], 0, new byte[0],
                nonce, key)) {
            throw new BunnyException(1001, "encryption failure");
        }

        L.v("encrypted %s", Hex.encodeHex(ciphertext, false));
        return ciphertext;
    }
}
