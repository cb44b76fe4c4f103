package com.veldanex.bunny.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.veldanex.bunny.MainApplication;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.utility.Broadcaster;
import com.michaelflisar.lumberjack.L;

/**
 * Process-wide singleton that tracks location permission and passes position updates to listeners.
 * initialize(context) must run before any permission or setting check, since those read mContext.
 */
public class LocationStateManager extends Broadcaster<LocationStateManager.Listener> implements LocationListener {

    private static volatile LocationStateManager mManager = null;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully constructed
     * instance.
     */
    public static LocationStateManager getInstance() {

        if (mManager == null) {
            synchronized (LocationStateManager.class) {
                if (mManager == null) {
                    mManager = new LocationStateManager();
                }
            }
        }

        return mManager;
    }

    public interface Listener {
        void onLocationPermissionAllowed(LocationStateManager manager);

        void onLocationPermissionDenied(LocationStateManager manager);

        void onLocationChanged(LocationStateManager manager, Location location);
    }

    private Context mContext;

    private Location mMostRecentLocation = null;

    public void initialize(Context context) {
        mContext = context;
        requestLocationUpdates();
    }

    /**
     * Registers this listener for network positions, which the coarse permission allows, once
     * location is permitted: at most one a minute, after a move of 100 m. Called on the main
     * thread, whose looper then delivers the updates.
     */
    private void requestLocationUpdates() {
        if (isLocationPermitted()) {
            ((android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    android.location.LocationManager.NETWORK_PROVIDER, 60 * 1000, 100, this);
        }
    }

    /**
     * Below API 23 this returns true without checking anything. From API 23 on, both the app
     * permission and the system location setting must be on.
     */
    public boolean authorized() {

        // Older versions of Android are forever granted permission because they do not support the newer permissions model
        if (!requiresAuthorization()) {
            return true;
        }

        // If the user has not granted permission to the app to use the hardware, then the location manager is disabled regardless of the system location setting
        if (!isLocationPermitted()) {
            return false;
        }

        // If the user has globally disabled Android location info, then the user is still unauthorized even if they granted permission to the app
        if (!isLocationEnabled()) {
            return false;
        }

        return true;
    }

    public boolean requiresAuthorization() {
        // Runtime permissions exist from API 23 (M) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isLocationPermitted() {


        boolean fineLocationPermissionManifest = hasManifestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLocationPermissionManifest = hasManifestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!(fineLocationPermissionManifest || coarseLocationPermissionManifest)) {
            return false; // Manifest does not include a location related permission, so there is no location support
        }

        // Either the fine or the coarse permission is enough.
        return (hasRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasRuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * Returns false when the package info can't be read or no requested permission matches. Names
     * are compared ignoring case.
     */
    protected boolean hasManifestPermission(String permissionName) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            // Check if the permission is listed in the manifest
            if (info.requestedPermissions != null && info.requestedPermissions.length > 0) {
                for (String name : info.requestedPermissions) {
                    if (name.equalsIgnoreCase(permissionName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            L.e(e, "Package not found!");
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasRuntimePermission(String permissionName) {
        // Checking against this process's pid and uid gives the running app's own grant state.
        int result = mContext.checkPermission(permissionName, android.os.Process.myPid(), android.os.Process.myUid());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationEnabled() {
        try {
            // A missing setting counts as disabled.
            return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    public void onActivityResult(int requestCode) {
        // Request code used when asking the user to authorize location
        if (requestCode == MainApplication.BUNNY_INTENT_TYPE_ENABLE_LOCATION) {
            requestLocationUpdates();
            // Listeners hear "allowed" only when both the permission and the system setting are
            // on. Any other outcome reports "denied", and other request codes are ignored.
            if (isLocationPermitted() && isLocationEnabled()) {
                for (Listener listener : getListeners()) {
                    listener.onLocationPermissionAllowed(this);
                }
            } else {
                for (Listener listener : getListeners()) {
                    listener.onLocationPermissionDenied(this);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
            Log.d("onLocationChanged: %s", location.toString());
            // Listeners are notified before the account client is updated.
            for (Listener listener : getListeners()) {
                listener.onLocationChanged(this, location);
            }

            // Ping the web service to update based on location
            AccountManager.getInstance().updateClient();
    }

    /**
     * Provider changes are not reported. Permission changes reach listeners only through
     * onActivityResult.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
