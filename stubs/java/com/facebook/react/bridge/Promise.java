// Stand-in for React Native's Promise: the answer a native module gives to one JavaScript call.
// Whoever plays the JavaScript side implements it.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);
}
