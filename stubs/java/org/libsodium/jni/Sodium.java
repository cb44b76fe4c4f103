// Stands in for libsodium-jni's Sodium (native libsodium): the functions the app calls, computed
// with Bouncy Castle. crypto_aead_chacha20poly1305_* is libsodium's original ChaCha20-Poly1305
// (8-byte nonce, 64-bit block counter, 16-byte tag), not the 12-byte-nonce IETF variant;
// crypto_shorthash is SipHash-2-4.
package org.libsodium.jni;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.macs.SipHash;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

public class Sodium {

    private static final int AEAD_KEYBYTES = 32;
    private static final int AEAD_ABYTES = 16;
    private static final int SHORTHASH_BYTES = 8;
    private static final int SHORTHASH_KEYBYTES = 16;

    public static int crypto_aead_chacha20poly1305_npubbytes() {
        return SodiumJNI.crypto_aead_chacha20poly1305_npubbytes();
    }

    public static int crypto_aead_chacha20poly1305_abytes() {
        return AEAD_ABYTES;
    }

    /**
     * Writes mlen + 16 bytes to c: m encrypted, then the tag. nsec is unused, as in libsodium.
     */
    public static int crypto_aead_chacha20poly1305_encrypt(byte[] c, int[] clen_p, byte[] m, int mlen,
            byte[] ad, int adlen, byte[] nsec, byte[] npub, byte[] k) {
        ChaChaEngine chacha = new ChaChaEngine();
        Poly1305 mac = start(chacha, npub, k);

        chacha.processBytes(m, 0, mlen, c, 0);
        tag(mac, ad, adlen, c, mlen, c, mlen);

        if (clen_p != null) {
            clen_p[0] = mlen + AEAD_ABYTES;
        }
        return 0;
    }

    /**
     * Checks the tag at the end of c's first clen bytes and, only if it matches, writes the
     * clen - 16 plaintext bytes to m. Returns 0, or -1 when the tag does not match or c is
     * shorter than a tag. nsec is unused, as in libsodium.
     */
    public static int crypto_aead_chacha20poly1305_decrypt(byte[] m, int[] mlen_p, byte[] nsec, byte[] c,
            int clen, byte[] ad, int adlen, byte[] npub, byte[] k) {
        if (mlen_p != null) {
            mlen_p[0] = 0;
        }
        if (clen < AEAD_ABYTES) {
            return -1;
        }

        int mlen = clen - AEAD_ABYTES;
        ChaChaEngine chacha = new ChaChaEngine();
        Poly1305 mac = start(chacha, npub, k);

        byte[] expected = new byte[AEAD_ABYTES];
        tag(mac, ad, adlen, c, mlen, expected, 0);
        if (!Arrays.constantTimeAreEqual(AEAD_ABYTES, expected, 0, c, mlen)) {
            return -1;
        }

        chacha.processBytes(c, 0, mlen, m, 0);
        if (mlen_p != null) {
            mlen_p[0] = mlen;
        }
        return 0;
    }

    public static int crypto_shorthash_bytes() {
        return SHORTHASH_BYTES;
    }

    /**
     * SipHash-2-4 of in's first inlen bytes under the 16-byte key k, written to out as 8 bytes
     * little-endian, as libsodium does.
     */
    public static int crypto_shorthash(byte[] out, byte[] in, int inlen, byte[] k) {
        if (k.length != SHORTHASH_KEYBYTES) {
            throw new IllegalArgumentException("shorthash key must be " + SHORTHASH_KEYBYTES + " bytes");
        }

        SipHash sipHash = new SipHash(2, 4);
        sipHash.init(new KeyParameter(k));
        sipHash.update(in, 0, inlen);
        sipHash.doFinal(out, 0);
        return 0;
    }

    /**
     * Keys ChaCha20 with k and the 8-byte nonce, turns keystream block 0 into the Poly1305 key,
     * and leaves the cipher at block 1 for the message.
     */
    private static Poly1305 start(ChaChaEngine chacha, byte[] npub, byte[] k) {
        if (k.length != AEAD_KEYBYTES) {
            throw new IllegalArgumentException("key must be " + AEAD_KEYBYTES + " bytes");
        }
        if (npub.length != crypto_aead_chacha20poly1305_npubbytes()) {
            throw new IllegalArgumentException("nonce must be " + crypto_aead_chacha20poly1305_npubbytes() + " bytes");
        }

        chacha.init(true, new ParametersWithIV(new KeyParameter(k), npub));
        byte[] block0 = new byte[64];
        chacha.processBytes(block0, 0, block0.length, block0, 0);

        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(block0, 0, 32));
        Arrays.fill(block0, (byte) 0);
        return mac;
    }

    /**
     * tag = Poly1305(ad || LE64(adlen) || c || LE64(clen)), with no padding.
     */
    private static void tag(Poly1305 mac, byte[] ad, int adlen, byte[] c, int clen, byte[] out, int outOff) {
        if (adlen > 0) {
            mac.update(ad, 0, adlen);
        }
        mac.update(Pack.longToLittleEndian(adlen), 0, 8);
        mac.update(c, 0, clen);
        mac.update(Pack.longToLittleEndian(clen), 0, 8);
        mac.doFinal(out, outOff);
    }
}
