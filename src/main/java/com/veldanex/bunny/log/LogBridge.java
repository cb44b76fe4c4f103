/*
 * React Native module named "Logger" that lets JavaScript read and change the app-wide log level
 * and write into the native log with a "[JS]" prefix.
 */
package com.veldanex.bunny.log;

import com.crashlytics.android.Crashlytics;
import com.veldanex.bunny.BunnyException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.michaelflisar.lumberjack.L;

public class LogBridge extends ReactContextBaseJavaModule {

    public LogBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void level(Promise promise) {
        // Resolves with the current numeric level, such as 4 for INFO.
        promise.resolve(LogManager.getInstance().getLevel());
    }

    @ReactMethod
    public void setLevel(Integer level, Promise promise) {
        // LogManager updates both log trees and saves the level before the promise resolves with
        // null.
        LogManager.getInstance().setLevel(getReactApplicationContext(), level);
        promise.resolve(null);
    }

    @ReactMethod
    public void verbose(String message) {
        L.v("[JS] %s", message);
    }

    @ReactMethod
    public void debug(String message) {
        L.d("[JS] %s", message);
    }

    @ReactMethod
    public void info(String message) {
        L.i("[JS] %s", message);
    }

    @ReactMethod
    public void warn(String message) {
        L.w("[JS] %s", message);
    }

    @ReactMethod
    public void error(String message) {
        L.e("[JS] %s", message);
        // Errors are also recorded in Crashlytics as a non-fatal BunnyException with code 1001
        // that carries the message.
        Crashlytics.logException(new BunnyException(1001, message));
    }

    @Override
    public String getName() {
        return "Logger";
    }
}
