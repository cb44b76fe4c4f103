/*
 * React Native module that walks the user through granting location permission, turning on
 * location services and switching Bluetooth on, reporting each stage to JavaScript as events.
 * JavaScript starts or continues the flow with resumeEnable, and resume checks location first,
 * then Bluetooth, then emits onEnabled. At each stage the first resume only announces the step and
 * records it in mEnableStep, and a second resume at the same step opens the system dialog or
 * settings screen. The state managers arrive from the connected service under the inherited mLock.
 * Methods that need them reject with code 1001 until the service connects.
 */
package com.veldanex.bunny.permissions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.IntDef;

import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.MainApplication;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.utility.EventBridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens to MainActivity for service connection and to BluetoothStateManager for Bluetooth and
 * permission results, which feed back into resume.
 */
public class PermissionsBridge extends EventBridge
    implements BunnyService.Listener, BluetoothStateManager.PermissionsListener {

  /**
   * Completion steps for enabling bluetooth (encompassing bluetooth on/off, location permissions &
   * services, and notification permissions where applicable.
   */
  final static public int PERMISSIONS_ENABLE_STEP_NONE = 0;
  /**
   * These step numbers are exported to JavaScript through getConstants, so renumbering them
   * changes what the script side receives.
   */
  final static public int PERMISSIONS_ENABLE_STEP_BLUETOOTH = 1;
  final static public int PERMISSIONS_ENABLE_STEP_BLUETOOTH_DENIED = 2;
  final static public int PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE = 3;
  final static public int PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION = 4;
  final static public int PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE_DENIED = 5;
  final static public int PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION_DENIED = 6;
  final static public int PERMISSIONS_ENABLE_STEP_NOTIFICATION = 7;
  final static public int PERMISSIONS_ENABLE_STEP_NOTIFICATION_DENIED = 8;
  final static public int PERMISSIONS_ENABLE_STEP_COMPLETE = 9;

  @IntDef(value = {
      PERMISSIONS_ENABLE_STEP_NONE,
      PERMISSIONS_ENABLE_STEP_BLUETOOTH,
      PERMISSIONS_ENABLE_STEP_BLUETOOTH_DENIED,
      PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE,
      PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION,
      PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE_DENIED,
      PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION_DENIED,
      PERMISSIONS_ENABLE_STEP_NOTIFICATION,
      PERMISSIONS_ENABLE_STEP_NOTIFICATION_DENIED,
      PERMISSIONS_ENABLE_STEP_COMPLETE
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface PermissionStep {}

  /**
   * Preference file and key that mark the location permission dialog as already shown once, which
   * lets enableLocation tell a permanent denial from a first request.
   */
  private static final String PERMISSIONS_PREF = "com.veldanex.bunny.permissions";
  private static final String PERMISSIONS_PREF_LOCATION_REQUESTED = "location_requested";


  private final ReactApplicationContext mContext;

  private BluetoothStateManager mStateManager;
  /**
   * Snapshot of the Bluetooth state taken when the service connects; startBluetoothEnable reads
   * the live state from the manager instead.
   */
  private int mState;
  private LocationStateManager mLocationStateManager;
  /**
   * Last step announced to JavaScript; a later resume at the same step performs the system action
   * instead of announcing again, and clearEnable resets it so the next resume announces again.
   */
  private @PermissionStep int mEnableStep = PERMISSIONS_ENABLE_STEP_NONE;

  public PermissionsBridge(ReactApplicationContext context) {
    super(context);
    mContext = context;
    // Until MainActivity reports the service as connected, both state managers stay null.
    MainActivity.subscribe(this);
  }

  @Override
  public Map<String, Object> getConstants() {
    // Maps script-side names to the step numbers, for example stepLocationPermission to 4.
    final Map<String, Object> constants = new HashMap<>();
    constants.put("stepNone", PERMISSIONS_ENABLE_STEP_NONE);
    constants.put("stepBluetooth", PERMISSIONS_ENABLE_STEP_BLUETOOTH);
    constants.put("stepBluetoothDenied", PERMISSIONS_ENABLE_STEP_BLUETOOTH_DENIED);
    constants.put("stepLocationService", PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE);
    constants.put("stepLocationPermission", PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION);
    constants.put("stepLocationServiceDenied", PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE_DENIED);
    constants.put("stepLocationPermissionDenied", PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION_DENIED);
    constants.put("stepNotification", PERMISSIONS_ENABLE_STEP_NOTIFICATION);
    constants.put("stepNotificationDenied", PERMISSIONS_ENABLE_STEP_NOTIFICATION_DENIED);
    constants.put("stepComplete", PERMISSIONS_ENABLE_STEP_COMPLETE);

    return constants;
  }

  @Override
  public void onServiceConnected(BunnyService service) {
    L.d("PermissionsBridge.onServiceConnected");

    // Managers are stored under the write lock so that readers taking the read lock see both of
    // them set together.
    mLock.writeLock().lock();
    mStateManager = service.getBluetoothState();
    mState = mStateManager.getState();
    mLocationStateManager = service.getLocationState();
    mLock.writeLock().unlock();

    // Subscribing after the lock is released means later Bluetooth and permission callbacks can
    // call resume without the lock being held.
    mStateManager.subscribePermissions(this);
  }

  @Override
  public void onServiceDisconnected() {
    L.d("PermissionsBridge.onServiceConnected");

    mLock.writeLock().lock();
    // Guarded because a disconnect can arrive when no service was connected or after onDestroy
    // already cleared the manager.
    if (mStateManager != null) {
      mStateManager.unsubscribePermissions(this);
      mStateManager = null;
    }
    mLocationStateManager = null;
    mLock.writeLock().unlock();
  }

  @Override
  public void onDestroy() {
    L.d("PermissionsBridge.onDestroy");
    super.onDestroy();

    // Same teardown as onServiceDisconnected, so no further permission callbacks reach a destroyed
    // module.
    mLock.writeLock().lock();
    if (mStateManager != null) {
      mStateManager.unsubscribePermissions(this);
      mStateManager = null;
    }
    mLocationStateManager = null;
    mLock.writeLock().unlock();
  }

  /**
   * Interrogates for location permissions and services and return whether allowed.
   */
  @ReactMethod
  void permissions(Promise promise) {
    // Copies the reference under the read lock so a concurrent disconnect cannot null it between
    // the check and its use.
    mLock.readLock().lock();
    LocationStateManager location = mLocationStateManager;
    mLock.readLock().unlock();
    if (location == null) {
      promise.reject("1001", "missing location state manager");
      return;
    }
    WritableMap map = new WritableNativeMap();

    map.putBoolean("requiresAuth", location.requiresAuthorization());
    map.putBoolean("permitted", location.isLocationPermitted());
    map.putBoolean("locationEnabled", location.isLocationEnabled());

    //todo Implementation required for notifications.
    map.putBoolean("notificationPermitted", true);

    promise.resolve(map);
  }

  @ReactMethod
  public void enableBluetooth() {
    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    final Activity activity = mContext.getCurrentActivity();
    // Starting an activity is posted to the UI thread because bridge methods are not called on it.
    // The result comes back under request code BUNNY_INTENT_TYPE_ENABLE_BLUETOOTH.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.startActivityForResult(enableBtIntent, MainApplication.BUNNY_INTENT_TYPE_ENABLE_BLUETOOTH);
      }
    });
  }

  /**
   * Chooses between the permission dialog and the app's settings screen. On the first call the
   * flag is false, so the dialog is shown and the flag is set. If the user later denied it with no
   * rationale to show, the flag is true and rationale is false, so the settings screen opens. A
   * single denial that still allows a rationale shows the dialog again.
   */
  public void enableLocation() {
    if (!mLocationStateManager.requiresAuthorization()) {
      L.d("No need to enable location services pre-Marshmallow");
      return;
    }
    if (mLocationStateManager.isLocationPermitted()) {
      L.d("Location is already enabled");
      return;
    }

    final Activity activity = mContext.getCurrentActivity();
    final SharedPreferences prefs =
        activity.getSharedPreferences(PERMISSIONS_PREF, Context.MODE_PRIVATE);
    boolean
        locationRequested =
        prefs.getBoolean(PERMISSIONS_PREF_LOCATION_REQUESTED, false);

    if (locationRequested &&
        !activity.shouldShowRequestPermissionRationale(
            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

      L.d("Location has already been requested and denied permanently; send to settings screen...");
      Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
      final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(uri);
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.startActivityForResult(intent, MainApplication.BUNNY_INTENT_TYPE_ENABLE_LOCATION);
        }
      });
    }
    else {
      SharedPreferences.Editor edit = prefs.edit();
      // The flag is written before the dialog is posted, and apply persists it asynchronously.
      edit.putBoolean(PERMISSIONS_PREF_LOCATION_REQUESTED, true).apply();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.requestPermissions(
              new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
              MainApplication.BUNNY_INTENT_TYPE_ENABLE_LOCATION);
        }
      });
    }
  }

  /**
   * Call this when re-entering the app or any other purpose to resume the Bluetooth system-dialog
   * process for enabling.
   */
  @ReactMethod
  public void resumeEnable(Promise promise) {
    // Resolves as soon as resume returns; the outcome of the flow reaches JavaScript only through
    // events.
    if (mLocationStateManager == null) {
      promise.reject("1001", "missing location state manager");
      return;
    }
    resume();
    promise.resolve(null);
  }

  /**
   * Call this to skip the current item if somehow the process gets stuck.
   */
  @ReactMethod
  public void skipLocation(Promise promise) {
    // Runs exactly the same check and resume as resumeEnable.
    if (mLocationStateManager == null) {
      promise.reject("1001", "missing location state manager");
      return;
    }
    resume();
    promise.resolve(null);
  }

  /**
   * Each start method returns true when it announced or launched a step, which ends this pass.
   * Only when neither has work left is onEnabled sent. JavaScript and the Bluetooth or
   * permission-granted callbacks both call this.
   */
  protected void resume() {

    L.d("Resuming Bluetooth enable...");
    if (startLocationEnable()) {
      return;
    }

    // Only start the bluetooth process once we know the location is enabled and allowed.
    if (startBluetoothEnable()) {
      return;
    }

    // If already on, we can move on to onEnabled event.
    //todo: Pass notification authorization properly here.
    WritableNativeMap map = new WritableNativeMap();
    map.putBoolean("locationPermitted", mLocationStateManager.isLocationPermitted());
    map.putBoolean("locationEnabled", mLocationStateManager.isLocationEnabled());
    // Notification authorization is sent as the constant 2 whatever the actual state is.
    map.putInt("notificationAuthorization", 2);
    sendEvent("onEnabled", map);
  }

  @ReactMethod
  public void clearEnable(Promise promise) {
    L.d("Clearing Bluetooth enable...");
    mLock.writeLock().lock();
    // Resetting under the write lock makes the next resume announce its step again rather than
    // launch the system action.
    mEnableStep = PERMISSIONS_ENABLE_STEP_NONE;
    mLock.writeLock().unlock();
    promise.resolve(null);
  }

  /**
   * Once Bluetooth turns on, resume runs again to check for any remaining step or finish with
   * onEnabled.
   */
  @Override
  public void onBluetoothOn(BluetoothStateManager manager) {
    resume();
  }

  @Override
  public void onBluetoothOnDenied(BluetoothStateManager manager) {
    // A denial only notifies JavaScript and leaves mEnableStep at the Bluetooth step, so the next
    // resume opens the enable dialog directly.
    WritableNativeMap map = new WritableNativeMap();
    sendEvent("onEnableBluetoothDenied", map);
  }

  @Override
  public void onLocationPermissionAllowed(BluetoothStateManager manager) {
    // A granted permission re-runs resume so the flow moves on to location services or Bluetooth.
    resume();
  }

  @Override
  public void onLocationPermissionDenied(BluetoothStateManager manager, int state) {
    // The state argument is not passed on; the event carries an empty map.
    WritableNativeMap map = new WritableNativeMap();
    sendEvent("onEnableLocationPermissionDenied", map);
  }

  /**
   * Returns false when Bluetooth needs nothing: states UNSUPPORTED, SUPPORTED or unknown, or
   * UNAUTHORIZED with the radio on. It continues only for OFF or UNAUTHORIZED with the radio
   * reported off. For example, with state OFF and step LOCATION_SERVICE, the first call sets the
   * step to BLUETOOTH and emits onRequestEnableBluetooth. The next call then shows the enable
   * dialog.
   */
  private boolean startBluetoothEnable() {

    // Abort if already on or have already sent an advisement.
    switch (mStateManager.getState()) {
      case BluetoothStateManager.BLUETOOTH_STATE_UNSUPPORTED:
      case BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED:
        return false;

      case BluetoothStateManager.BLUETOOTH_STATE_UNAUTHORIZED:
        if (mStateManager.bluetoothIsOn()) {
          return false;
        }
        //
        // There are strange times when Bluetooth state reports as being off even though it's on,
        // but the location services permission is turned off. So drop in case found.
        //
        break;

      case BluetoothStateManager.BLUETOOTH_STATE_OFF:
        break;

      default:
        return false;
    }

    if (mEnableStep == PERMISSIONS_ENABLE_STEP_BLUETOOTH) {
      enableBluetooth();
    }
    else {
      mEnableStep = PERMISSIONS_ENABLE_STEP_BLUETOOTH;
      WritableNativeMap map = new WritableNativeMap();
      sendEvent("onRequestEnableBluetooth", map);
    }
    return true;
  }

  /**
   * Returns false only when location is both enabled and permitted. For example, if the service is
   * enabled but permission is missing and the step is NONE, the first call records
   * LOCATION_PERMISSION and emits onRequestEnableLocationPermission. The next call runs
   * enableLocation.
   */
  private boolean startLocationEnable() {

    boolean locationEnabled = mLocationStateManager.isLocationEnabled();
    boolean locationPermitted = mLocationStateManager.isLocationPermitted();
    if (locationEnabled && locationPermitted) {
      return false;
    }

    // A missing permission is handled before a disabled location service. The permission path
    // goes through enableLocation, the service path opens the system's location settings.
    if (!locationPermitted) {
      if (mEnableStep == PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION) {
        enableLocation();
      }
      else {
        mEnableStep = PERMISSIONS_ENABLE_STEP_LOCATION_PERMISSION;
        WritableNativeMap map = new WritableNativeMap();
        sendEvent("onRequestEnableLocationPermission", map);
      }
    }
    else {
      if (mEnableStep == PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE) {
        // The location settings screen reports back under the same request code as the permission
        // request.
        final Activity activity = mContext.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MainApplication.BUNNY_INTENT_TYPE_ENABLE_LOCATION);
          }
        });
      }
      else {
        mEnableStep = PERMISSIONS_ENABLE_STEP_LOCATION_SERVICE;
        WritableNativeMap map = new WritableNativeMap();
        sendEvent("onRequestEnableLocationServices", map);
      }
    }
    return true;
  }

  @Override
  public String getName() {
    // React Native exposes the module to JavaScript under this name.
    return "Permissions";
  }
}
