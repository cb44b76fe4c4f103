/*
 * Sends named events from native code to JavaScript through React Native's device event emitter.
 * Events sent before initialize() runs are queued per name under the write lock. initialize() then
 * sets the ready flag, swaps out the queue and replays each event. Lifecycle callbacks only log,
 * and host destruction calls onDestroy, which is empty here and can be overridden.
 */
package com.veldanex.bunny.utility;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

public class EventBridge extends ReactContextBaseJavaModule implements LifecycleEventListener {
    protected ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private HashMap<String, ArrayList<Object>> mCachedEvents = new HashMap<>();
    private boolean mInitialized = false;

    public EventBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "Events";
    }

    @Override
    public void initialize() {
        super.initialize();

        // The flag is set before draining, so sends made from here on emit directly and the replay
        // below does not queue its events again.
        mInitialized = true;
        // Queued events are taken under the lock and sent after releasing it.
        mLock.writeLock().lock();
        HashMap<String, ArrayList<Object>> events = mCachedEvents;
        mCachedEvents = new HashMap<>();
        mLock.writeLock().unlock();
        // Replay keeps send order within one name, but HashMap iteration gives no fixed order
        // across names.
        for (String eventName : events.keySet()) {
            for (Object params : events.get(eventName)) {
                sendEvent(eventName, (WritableMap) params);
            }
        }
    }

    public void sendEvent(String eventName, @Nullable WritableMap params) {
        if (!mInitialized) {
            L.d("event before initialized; queuing event...");
            mLock.writeLock().lock();
            // Each event name maps to a list kept in arrival order, created on first use with room
            // for one.
            ArrayList<Object> events = mCachedEvents.get(eventName);
            if (events == null) {
                events = new ArrayList<>(1);
                mCachedEvents.put(eventName, events);
            }
            events.add(params);
            mLock.writeLock().unlock();
            return;
        }

        ReactApplicationContext context = getReactApplicationContext();
        // Exceptions from emitting are logged and swallowed, not rethrown to the caller.
        try {
            L.d("Sending event %s => %s", eventName, String.valueOf(params));
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception ex) {
            L.e("Error sending event: %s", ex.toString());
        }
    }

    protected void unimplemented(String feature, Promise promise) {
        // Rejects with code 1001 and a message naming the feature.
        promise.reject("1001", feature + " is not implemented yet");
    }

    @Override
    public void onHostResume() {
        L.i("onHostResume");
    }

    @Override
    public void onHostPause() {
        L.i("onHostPause");
    }

    @Override
    public void onHostDestroy() {
        L.i("onHostDestroy");
        onDestroy();
    }

    public void onDestroy() {

    }
}
