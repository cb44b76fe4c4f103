// Stand-in for React Native's ReadableArray: a JavaScript array handed to native code.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface ReadableArray {
    int size();

    @Nullable
    String getString(int index);

    @Nullable
    ReadableMap getMap(int index);
}
