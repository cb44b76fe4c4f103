/*
 * Exposes the local device manager to React Native JavaScript as the module "LocalDevice". It
 * exports numeric constants, offers promise-based methods to list devices, toggle tap listening
 * and queue a provisioning task, and forwards the manager's callbacks as JS events. The manager
 * reference arrives in onServiceConnected and is cleared in onServiceDisconnected or onDestroy.
 * Every access to it goes through the mLock read/write lock inherited from EventBridge. Until a
 * service connects, the methods that need the manager reject with code "1001".
 */
package com.veldanex.bunny.localdevice;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.tasks.ProvisionDevice;
import com.veldanex.bunny.tasks.TaskManager;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

public class LocalDeviceBridge extends EventBridge implements BunnyService.Listener, LocalDeviceManager.Listener {

  /**
   * Null until onServiceConnected runs and again after a disconnect or destroy; written under the
   * write lock, read under the read lock.
   */
  private LocalDeviceManager mLocalDeviceManager;

  public LocalDeviceBridge(ReactApplicationContext context) {
    super(context);

    // Registers with MainActivity; the service callbacks below are what fill and clear
    // mLocalDeviceManager.
    MainActivity.subscribe(this);
  }

  @Override
  public String getName() {
    // Name under which JavaScript finds this module.
    return "LocalDevice";
  }

  @Override
  public Map<String, Object> getConstants() {
    // Plain ints grouped by device field; JS code compares device values against these numbers, so
    // changing one changes its meaning on the JS side.
    Map<String, Object> constants = new HashMap<>();

    // Local Device Setup States
    constants.put("setupStateUnknown", 0);
    constants.put("setupStateIdle", 1);
    constants.put("setupStateAvailable", 2);
    constants.put("setupStateActive", 3);
    // setupStateComplete must stay 4, because LocalDeviceManager.matchDevices compares against
    // LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE.
    constants.put("setupStateComplete", 4);

    // Local Device Connection States
    constants.put("stateDisconnected", 0);
    constants.put("stateConnecting", 1);
    constants.put("stateInitializing", 2);
    constants.put("stateConnected", 3);
    constants.put("stateDisconnecting", 0);


    // Local Device Orientation
    constants.put("orientationUnknown", 0);
    constants.put("orientationOutletsRight", 1);
    constants.put("orientationOutletsLeft", 2);
    // Orientation numbers do not follow declaration order: OutletsUp is 3 and OutletsDown is 4.
    constants.put("orientationOutletsDown", 4);
    constants.put("orientationOutletsUp", 3);
    constants.put("orientationZLockout", 5);

    // Local Device Tilt
    constants.put("tiltUnknown", 0);
    constants.put("tiltFrontFacing", 1);
    constants.put("tiltBackFacing", 2);

    return constants;
  }

  @Override
  public void onServiceConnected(BunnyService service) {
    L.d("LocalDeviceBridge.onServiceConnected");

    // Grab the local device manager
    LocalDeviceManager manager = service.getLocalDevice();

    // Subscribe to the local device manager
    mLock.writeLock().lock();
    // The lock covers only the field write; subscribe runs after it is released, so the manager is
    // not called while this bridge holds its lock.
    mLocalDeviceManager = manager;
    mLock.writeLock().unlock();

    manager.subscribe(this);
  }

  @Override
  public void onServiceDisconnected() {
    L.d("LocalDeviceBridge.onServiceDisconnected");

    mLock.writeLock().lock();
    // The null check makes a second teardown call a no-op, e.g. onDestroy after
    // onServiceDisconnected.
    if (mLocalDeviceManager != null) {
      mLocalDeviceManager.unsubscribe(this);
      mLocalDeviceManager = null;
    }
    mLock.writeLock().unlock();

  }

  @Override
  public void onDestroy() {
    L.d("LocalDeviceBridge.onDestroy");
    super.onDestroy();

    mLock.writeLock().lock();
    if (mLocalDeviceManager != null) {
      mLocalDeviceManager.unsubscribe(this);
      mLocalDeviceManager = null;
    }
    mLock.writeLock().unlock();

  }

  @ReactMethod
  public void localDevices(Promise promise) {
    mLock.readLock().lock();
    // Copies the reference under the read lock and releases it at once, so the rest of the method
    // uses a local snapshot even if a disconnect clears the field meanwhile.
    LocalDeviceManager manager = mLocalDeviceManager;
    mLock.readLock().unlock();
    if (manager == null) {
      promise.reject("1001", "missing local device manager");
      return;
    }

    // Result is keyed by each device's "id" string; two devices with the same id keep only the one
    // iterated last, and the order comes from an unordered set.
    WritableMap json = new WritableNativeMap();

    for (LocalDevice local : manager.getLocalDevices()) {
      WritableMap item = local.toJSON();
      json.putMap(item.getString("id"), item);
    }

    L.v("localDevices: %s", json.toString());

    promise.resolve(json);
  }

  @Override
  public void onDiscovered(LocalDeviceManager localDeviceManager, LocalDevice local) {

    WritableMap payload = new WritableNativeMap();
    payload.putMap("device", local.toJSON());

    // Every forwarded event uses the same payload shape, {device: <toJSON>}.
    sendEvent("localDeviceDiscovered", payload);
  }

  /**
   * No JS event is sent for a connection.
   */
  @Override
  public void onConnected(LocalDeviceManager localDeviceManager, LocalDevice local) {

  }

  @Override
  public void onUpdated(LocalDeviceManager localDeviceManager, LocalDevice local, int update) {
    WritableMap payload = new WritableNativeMap();
    payload.putMap("device", local.toJSON());

    sendEvent("localDeviceUpdated", payload);
  }

  @Override
  public void onTapped(LocalDeviceManager localDeviceManager, LocalDevice local) {

    WritableMap payload = new WritableNativeMap();
    payload.putMap("device", local.toJSON());

    sendEvent("localDeviceTapped", payload);
  }

  @Override
  public void onExpired(LocalDeviceManager localDeviceManager, LocalDevice local) {

    WritableMap payload = new WritableNativeMap();
    payload.putMap("device", local.toJSON());

    sendEvent("localDeviceExpired", payload);
  }

  @Override
  public void onDisconnected(LocalDeviceManager localDeviceManager, LocalDevice local) {

    WritableMap payload = new WritableNativeMap();
    payload.putMap("device", local.toJSON());

    // A disconnection reaches JS under the same "localDeviceUpdated" name as onUpdated, not as a
    // separate event.
    sendEvent("localDeviceUpdated", payload);
  }

  @ReactMethod
  public void startListeningForTap(Promise promise) {

    L.i("Started listening for tap...");

    // Uses the BluetoothDeviceManager singleton directly, so this works without a connected
    // service; the promise resolves at once with null.
    BluetoothDeviceManager bluetoothManager = BluetoothDeviceManager.getInstance();
    bluetoothManager.startListeningForTap();

    promise.resolve(null);
  }

  @ReactMethod
  public void stopListeningForTap(Promise promise) {

    L.i("Stopped listening for tap.");

    BluetoothDeviceManager bluetoothManager = BluetoothDeviceManager.getInstance();
    bluetoothManager.stopListeningForTap();

    promise.resolve(null);
  }

  @ReactMethod
  public void startProvisionTask(String macAddress, String deviceId, Promise promise) {

    // The JS string is wrapped as a Bluetooth-type MAC so the manager's map lookup can match it
    // through HardwareMAC equality.
    HardwareMAC mac = new HardwareMAC(Model.MACAddress.Type.Bluetooth, macAddress);

    mLock.readLock().lock();
    LocalDeviceManager manager = mLocalDeviceManager;
    mLock.readLock().unlock();
    if (manager == null) {
      promise.reject("1001", "missing local device manager");
      return;
    }
    LocalDevice localDevice = manager.getLocalDeviceByMAC(mac);
    if (localDevice == null) {
      // An unknown MAC also rejects with 1001, the same code used when the manager is missing.
      BunnyException error = new BunnyException(1001, "unknown local device");
      L.e(error, "could not start provision task");
      error.reject(promise);
      return;
    }

    ID id = new ID(deviceId);

    TaskManager taskManager = TaskManager.getInstance();
    ProvisionDevice provisionTask = new ProvisionDevice(taskManager, mac, id);
    provisionTask.setInteractive(true);
    // The task is queued on the TaskManager singleton; the promise resolves with the task's JSON
    // right after queuing, not when provisioning finishes.
    taskManager.addTasks(provisionTask);

    promise.resolve(provisionTask.toJSON());
  }
}
