/*
 * Maintains one Bluetooth availability state for the app and tells subscribers when it changes.
 * checkState derives the state from BLE support, location permission and the default adapter. It
 * runs at initialize, when the adapter reports on, and when location permission is granted or
 * denied. Adapter transitions map straight to OFF. setState notifies Listener subscribers only
 * when the value differs, and subscribe replays the current value at once. A separate
 * PermissionsListener list hears the outcome of location permission and of the request to turn
 * Bluetooth on.
 */
package com.veldanex.bunny.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.IntDef;

import com.veldanex.bunny.MainApplication;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.utility.ListenerList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BluetoothStateManager extends BroadcastReceiver implements LocationStateManager.Listener {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private volatile static BluetoothStateManager mManager;

    /**
     * Guards mState. Listeners are called only after it is released.
     */
    protected ReentrantReadWriteLock     mLock = new ReentrantReadWriteLock();

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BLUETOOTH_STATE_UNKNOWN, BLUETOOTH_STATE_UNSUPPORTED, BLUETOOTH_STATE_UNAUTHORIZED, BLUETOOTH_STATE_SUPPORTED, BLUETOOTH_STATE_OFF})
    public @interface BluetoothState {}

    public static final int BLUETOOTH_STATE_UNKNOWN = 0;
    public static final int BLUETOOTH_STATE_UNSUPPORTED = 1;
    public static final int BLUETOOTH_STATE_UNAUTHORIZED = 2;
    public static final int BLUETOOTH_STATE_SUPPORTED = 3;
    public static final int BLUETOOTH_STATE_OFF = 4;

    /**
     * Starts at 0, which is UNKNOWN, so a subscriber before initialize is told UNKNOWN.
     */
    private @BluetoothState int mState;

    private Context mContext;
    private LocationStateManager mLocationStateManager;

    private ListenerList<Listener> mListeners = new ListenerList<>();
    private ListenerList<PermissionsListener> mPermissionListeners = new ListenerList<>();

    BluetoothStateManager() {
    }

    public static BluetoothStateManager getInstance() {
        if (mManager == null) {
            synchronized (BluetoothStateManager.class) {
                if (mManager == null) {
                    mManager = new BluetoothStateManager();
                }
            }
        }
        return mManager;
    }

    public interface Listener {
        public void onBluetoothChangedState(BluetoothStateManager manager, @BluetoothState int state);
    }

    /**
     * The receiver is registered before checkState, so an adapter change during the check still
     * arrives as a broadcast. The context is kept because supportsBLE reads its package manager on
     * every check.
     */
    public void initialize(Context context, LocationStateManager location) {
        mContext = context;
        mLocationStateManager = location;

        context.registerReceiver(this, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED") );

        mState = BLUETOOTH_STATE_UNKNOWN;
        mLocationStateManager.subscribe(this);
        checkState();
    }

    /**
     * Checks run in a fixed order and the first failing one wins. No BLE feature gives
     * UNSUPPORTED. Missing location authorization then gives UNAUTHORIZED even when the adapter is
     * off. A missing adapter gives UNSUPPORTED, a disabled one OFF, and otherwise SUPPORTED. For
     * example, BLE present and location authorized with the adapter disabled gives OFF.
     */
    private void checkState() {
        @BluetoothStateManager.BluetoothState int state;

        if (!supportsBLE()) {
            state = BluetoothStateManager.BLUETOOTH_STATE_UNSUPPORTED;
        } else {
            if (!mLocationStateManager.authorized()) {
                state = BluetoothStateManager.BLUETOOTH_STATE_UNAUTHORIZED;
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (adapter == null) {
                    state = BluetoothStateManager.BLUETOOTH_STATE_UNSUPPORTED;
                } else {
                    if (!adapter.isEnabled()) {
                        state = BluetoothStateManager.BLUETOOTH_STATE_OFF;
                    } else {
                        state = BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED;
                    }
                }
            }
        }

        setState(state);
    }

    /**
     * Calls the new listener right away on the caller's thread with the current state, so it needs
     * no separate initial query.
     */
    public void subscribe(Listener listener) {
        mListeners.addListener(listener);
        listener.onBluetoothChangedState(this, getState());
    }

    public void unsubscribe(Listener listener) {
        mListeners.removeListener(listener);
    }

    protected Collection<Listener> getListeners() {
        return mListeners.getListeners();
    }

    public void subscribePermissions(PermissionsListener listener) {
        mPermissionListeners.addListener(listener);
    }

    public void unsubscribePermissions(PermissionsListener listener) {
        mPermissionListeners.removeListener(listener);
    }

    protected Collection<PermissionsListener> getPermissionListeners() {
        return mPermissionListeners.getListeners();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the adapter state broadcast registered in initialize is handled.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            @BluetoothState int newState;

            // TURNING_ON maps to OFF until the adapter is fully on; ON runs the full checkState. Any
            // other value, including the ERROR default, leaves the state unchanged.
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    checkState();
                    return;
                case BluetoothAdapter.STATE_TURNING_ON:
                    newState = BLUETOOTH_STATE_OFF;
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    newState = BLUETOOTH_STATE_OFF;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    newState = BLUETOOTH_STATE_OFF;
                    break;
                default:
                    return;
            }

            setState(newState);
        }
    }

    public @BluetoothState int getState() {
        @BluetoothState int state;

        mLock.readLock().lock();
        state = mState;
        mLock.readLock().unlock();

        return state;
    }

    /**
     * Compares and writes under the write lock, then notifies outside it with the value passed in.
     * Setting the current value again notifies no one.
     */
    private void setState(@BluetoothState int state) {
        boolean changedState = false;

        mLock.writeLock().lock();

        if (mState != state) {
            changedState = true;
        }

        if (changedState) {
            mState = state;
        }

        mLock.writeLock().unlock();

        if (changedState) {
            for (Listener listener : getListeners()) {
                listener.onBluetoothChangedState(this, state);
            }
        }
    }

    protected boolean supportsBLE() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Reads the default adapter directly rather than mState, so it reports the adapter alone even
     * when location is unauthorized.
     */
    public boolean bluetoothIsOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        }

        if (!adapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Only the enable-Bluetooth request code is handled. No result code is passed, so success is
     * judged by whether the adapter is now enabled.
     */
    public void onActivityResult(int requestCode) {
        if (requestCode == MainApplication.BUNNY_INTENT_TYPE_ENABLE_BLUETOOTH) {
            if (bluetoothIsOn()) {
                for (PermissionsListener listener : getPermissionListeners()) {
                    listener.onBluetoothOn(this);
                }
            } else {
                for (PermissionsListener listener : getPermissionListeners()) {
                    listener.onBluetoothOnDenied(this);
                }
            }
        }
    }

    @Override
    public void onLocationPermissionAllowed(LocationStateManager locationManager) {
        // checkState runs first so state listeners hear any change before permission listeners are
        // told.
        checkState();
        for (PermissionsListener listener : getPermissionListeners()) {
            listener.onLocationPermissionAllowed(this);
        }
    }

    @Override
    public void onLocationPermissionDenied(LocationStateManager locationManager) {
        // Permission listeners get the state just computed, for example UNAUTHORIZED when location
        // is not authorized.
        checkState();
        for (PermissionsListener listener : getPermissionListeners()) {
            listener.onLocationPermissionDenied(this, mState);
        }
    }

    @Override
    public void onLocationChanged(LocationStateManager manager, Location location) {

    }

    /**
     * Kept in its own list and notified only from permission and enable-request results, never
     * from setState.
     */
    public interface PermissionsListener {
        public void onLocationPermissionAllowed(BluetoothStateManager manager);
        public void onLocationPermissionDenied(BluetoothStateManager manager, @BluetoothState int state);
        public void onBluetoothOn(BluetoothStateManager manager);
        public void onBluetoothOnDenied(BluetoothStateManager manager);
    }
}
