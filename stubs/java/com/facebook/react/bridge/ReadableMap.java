// Stand-in for React Native's ReadableMap: a JavaScript object handed to native code. A missing
// key reads as null (getString, getMap, getArray); numbers read with getInt or getDouble alike.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    @Nullable
    String getString(String name);

    @Nullable
    ReadableArray getArray(String name);

    @Nullable
    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();
}
