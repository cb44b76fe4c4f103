// Stands in for libsodium-jni's SodiumJNI (the native entry points): the one member the app
// calls on it directly.
package org.libsodium.jni;

public class SodiumJNI {

    public static int crypto_aead_chacha20poly1305_npubbytes() {
        return 8;
    }
}
