// Stand-in for React Native's ReactApplicationContext: the Context that native modules are made
// with. It holds the current activity and the lifecycle listeners, and hands events meant for
// JavaScript to whoever plays the JavaScript side. The host calls onHostResume/onHostPause/
// onHostDestroy as React Native does, and sets the event receiver with setEventReceiver.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArrayList<LifecycleEventListener> mLifecycleEventListeners =
            new CopyOnWriteArrayList<>();
    private volatile @Nullable Activity mCurrentActivity;
    private volatile @Nullable RCTDeviceEventEmitter mEventReceiver;

    /**
     * Hands each event to the receiver set at the time of sending; drops it while none is set.
     */
    private final RCTDeviceEventEmitter mEventEmitter = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, @Nullable Object data) {
            RCTDeviceEventEmitter receiver = mEventReceiver;
            if (receiver != null) {
                receiver.emit(eventName, data);
            }
        }
    };

    public ReactApplicationContext(Context context) {
        super(context);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    /**
     * Only the device event emitter is a JavaScript module here.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(mEventEmitter);
    }

    /**
     * Host hook: the JavaScript side that receives every event the modules send (null drops them).
     */
    public void setEventReceiver(@Nullable RCTDeviceEventEmitter receiver) {
        mEventReceiver = receiver;
    }

    /**
     * Host hook: the activity is in front; it becomes the current activity.
     */
    public void onHostResume(@Nullable Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    /**
     * Host hook: the current activity has gone to the background.
     */
    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    /**
     * Host hook: the current activity is destroyed and is no longer current.
     */
    public void onHostDestroy() {
        mCurrentActivity = null;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }
}
