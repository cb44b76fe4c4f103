/*
 * Exposes the Bluetooth adapter state to React Native JavaScript as a native module named
 * "Bluetooth". When the service connects, the bridge copies the state manager's current state into
 * mState and subscribes for changes. Each real change is cached and pushed to JavaScript as a
 * "stateChanged" event, while state() answers one-off queries from the cache. The inherited mLock
 * guards mState and mStateManager, and both onServiceDisconnected and onDestroy unsubscribe the
 * bridge and drop the manager reference.
 */
package com.veldanex.bunny.bluetooth;

import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.utility.EventBridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

public class BluetoothBridge
        extends EventBridge
        implements BunnyService.Listener, BluetoothStateManager.Listener {

    private final ReactApplicationContext mContext;
    private BluetoothStateManager mStateManager;
    /**
     * Cached state read by state() and compared in onBluetoothChangedState; it holds the Java
     * default of 0 until onServiceConnected copies the manager's real state.
     */
    private int mState;

    public BluetoothBridge(ReactApplicationContext context) {
        super(context);

        MainActivity.subscribe(this);
        mContext = context;
    }

    //
    // BunnyService.Listener
    //

    @Override
    public void onServiceConnected(BunnyService service) {
        L.d("BluetoothBridge.onServiceConnected");

        mStateManager = service.getBluetoothState();
        // The current state is copied before subscribing, so state() has a real value even if no
        // change event ever fires.
        mLock.writeLock().lock();
        mState = mStateManager.getState();
        mLock.writeLock().unlock();

        mStateManager.subscribe(this);
    }

    @Override
    public void onServiceDisconnected() {
        L.d("BluetoothBridge.onServiceDisconnected");

        mLock.writeLock().lock();
        // The null check covers a disconnect that arrives before any connect, or after onDestroy
        // has already cleared the manager.
        if (mStateManager != null) {
            mStateManager.unsubscribe(this);
            mStateManager = null;
        }
        mLock.writeLock().unlock();
    }

    //
    // BluetoothBridge
    //

    @Override
    public void onDestroy() {
        L.d("BluetoothBridge.onDestroy");
        super.onDestroy();

        mLock.writeLock().lock();
        if (mStateManager != null) {
            mStateManager.unsubscribe(this);
            mStateManager = null;
        }
        mLock.writeLock().unlock();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // These constants let JavaScript compare the integers from state() and from stateChanged
        // events against names instead of raw numbers.
        constants.put("stateNone", BluetoothStateManager.BLUETOOTH_STATE_UNKNOWN);
        constants.put("stateOff", BluetoothStateManager.BLUETOOTH_STATE_OFF);
        constants.put("stateSupported", BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED);
        constants.put("stateUnauthorized", BluetoothStateManager.BLUETOOTH_STATE_UNAUTHORIZED);
        constants.put("stateUnsupported", BluetoothStateManager.BLUETOOTH_STATE_UNSUPPORTED);
        return constants;
    }

    @Override
    public String getName() {
        return "Bluetooth";
    }

    @ReactMethod
    public void state(Promise p) {
        mLock.readLock().lock();
        int state = mState;
        mLock.readLock().unlock();

        // Resolves with the cached value rather than asking the manager, so the answer is only as
        // fresh as the last connect or change callback.
        p.resolve(new Integer(state));
    }

    //
    // BluetoothStateManager.Listener
    //

    @Override
    public void onBluetoothChangedState(BluetoothStateManager manager,
                                        int state) {
        boolean send = false;
        mLock.writeLock().lock();
        // Only a state that differs from the cache is stored and reported, so repeated
        // notifications of the same state send no JavaScript event.
        if (state != mState) {
            send = true;
            mState = state;
        }
        mLock.writeLock().unlock();

        // The event is sent after the lock is released, so the lock is never held during the send.
        if (send) {
            WritableMap params = new WritableNativeMap();
            params.putInt("state", state);
            sendEvent("stateChanged", params);
        }
    }
}
