// Stands in for libsodium-jni's NaCl, which loads the native libsodium. Nothing is native here:
// Sodium computes in Java, so this only hands out the instance.
package org.libsodium.jni;

public class NaCl {

    private static final Sodium SODIUM = new Sodium();

    public static Sodium sodium() {
        return SODIUM;
    }
}
