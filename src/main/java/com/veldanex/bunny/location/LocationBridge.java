/*
 * React Native module named "Location" that reports whether location is usable and pushes
 * "locationStatusChanged" events to JavaScript. It takes its LocationStateManager from the
 * connected BunnyService and keeps it in a field guarded by the inherited mLock. It also
 * subscribes to that manager for permission results, and disconnect or destroy drops the
 * subscription. The status promise can only answer once the service has connected.
 */
package com.veldanex.bunny.location;

import android.location.Location;

import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.utility.EventBridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

public class LocationBridge extends EventBridge implements BunnyService.Listener, LocationStateManager.Listener {

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or destroy; it is only
     * read and written while mLock is held.
     */
    LocationStateManager mLocationStateManager;

    public LocationBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registers for BunnyService connection callbacks, which fill and clear
        // mLocationStateManager.
        MainActivity.subscribe(this);
    }

    @Override
    public Map<String, Object> getConstants() {
        // The location entries expose LocationStatus values, so JavaScript can compare them with
        // the ints sent in status results and events.
        Map<String, Object> constants = new HashMap<String, Object>();
        constants.put("locationStatusUnknown", LocationStatus.UNKNOWN);
        constants.put("locationStatusDisabled", LocationStatus.DISABLED);
        constants.put("locationStatusDenied", LocationStatus.DENIED);
        constants.put("locationStatusAvailable", LocationStatus.AVAILABLE);
        constants.put("locationStatusAvailableAlways", LocationStatus.AVAILABLEALWAYS);
        constants.put("clientTypeUnknown", 0);
        constants.put("clientTypeWeb", 1);
        constants.put("clientTypeAPI", 2);
        constants.put("clientTypeApp", 3);
        constants.put("clientTypeDevice", 4);
        return constants;
    }

    @ReactMethod
    public void status(Promise promise) {
        mLock.readLock().lock();
        // Copy the reference under the read lock and release the lock before calling authorized(),
        // so the permission and settings lookups run without holding it.
        LocationStateManager manager = mLocationStateManager;
        mLock.readLock().unlock();
        if (manager == null) {
            promise.reject("1001", "missing location state manager");
            return;
        }
        // There are only two outcomes. authorized() is true on pre-M devices, or when a location
        // permission is granted and the system location mode is not off; every other case,
        // including location switched off, reports DENIED.
        if (manager.authorized()) {
            promise.resolve(LocationStatus.AVAILABLEALWAYS);
        } else {
            promise.resolve(LocationStatus.DENIED);
        }
    }

    @Override
    public void onServiceConnected(BunnyService service) {
        L.d("LocationBridge.onServiceConnected");

        LocationStateManager manager = service.getLocationState();

        mLock.writeLock().lock();
        mLocationStateManager = manager;
        mLock.writeLock().unlock();

        // Subscribes only after the field is published and the lock is released.
        manager.subscribe(this);
    }

    @Override
    public void onServiceDisconnected() {
        L.d("LocationBridge.onServiceDisconnected");

        mLock.writeLock().lock();
        if (mLocationStateManager != null) {
            mLocationStateManager.unsubscribe(this);
            mLocationStateManager = null;
        }
        mLock.writeLock().unlock();
    }

    @Override
    public void onDestroy() {
        L.d("LocationBridge.onDestroy");

        super.onDestroy();

        mLock.writeLock().lock();
        if (mLocationStateManager != null) {
            mLocationStateManager.unsubscribe(this);
            mLocationStateManager = null;
        }
        mLock.writeLock().unlock();
    }

    @Override
    public void onLocationPermissionAllowed(LocationStateManager manager) {
        WritableNativeMap map = new WritableNativeMap();
        // Matches locationStatusAvailableAlways in getConstants().
        map.putInt("status", LocationStatus.AVAILABLEALWAYS);
        sendEvent("locationStatusChanged", map);
    }

    @Override
    public void onLocationPermissionDenied(LocationStateManager manager) {
        WritableNativeMap map = new WritableNativeMap();
        // Matches locationStatusDenied in getConstants().
        map.putInt("status", LocationStatus.DENIED);
        sendEvent("locationStatusChanged", map);
    }

    @Override
    public String getName() {
        return "Location";
    }

    @Override
    public void onLocationChanged(LocationStateManager manager, Location location) {
    }

}
