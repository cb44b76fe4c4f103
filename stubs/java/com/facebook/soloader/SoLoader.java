// Stand-in for SoLoader, which loads React Native's native libraries. There are none to load on
// the JVM, so init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
