// Stand-in for React Native's WritableArray: a JavaScript array built by native code. It can be
// read back as well.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface WritableArray extends ReadableArray {
    void pushString(@Nullable String value);

    void pushMap(@Nullable ReadableMap map);
}
