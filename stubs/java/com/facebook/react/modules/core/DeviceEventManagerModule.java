// Stand-in for React Native's DeviceEventManagerModule: only its RCTDeviceEventEmitter, the
// JavaScript module that receives the events native modules send (see
// ReactApplicationContext.getJSModule).
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
