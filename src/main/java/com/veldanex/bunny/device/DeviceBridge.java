/*
 * Exposes device control to React Native JavaScript under the module name Device, with numeric
 * constants, two pushed events and four promise-based methods. The DeviceManager and TaskManager
 * come from BunnyService when it connects and are cleared on disconnect or destroy. Every read and
 * write of those two fields goes through the inherited mLock, and methods copy them to locals
 * before use. setDeviceState and startWiFiConfigTask work through those managers, while
 * updateDevice and deleteDevice build protobuf requests, send them through the shared
 * SocketManager and settle the promise from the nested response. Device and sensor changes from
 * the manager are forwarded as JSON events.
 */
package com.veldanex.bunny.device;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.client.PendingRequest;
import com.veldanex.bunny.client.SocketManager;
import com.veldanex.bunny.model.Sensor;
import com.veldanex.bunny.tasks.ConfigureWiFi;
import com.veldanex.bunny.tasks.Task;
import com.veldanex.bunny.tasks.TaskManager;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeviceBridge extends EventBridge implements BunnyService.Listener, DeviceManager.Listener {
    private DeviceManager mDeviceManager;
    private TaskManager mTaskManager;

    public DeviceBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registers with MainActivity; the BunnyService.Listener callbacks below fill and clear
        // the manager fields, so until one arrives both fields are null.
        MainActivity.subscribe(this);
    }

    @Override
    public String getName() {
        return "Device";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Groups reuse the same small numbers, so a value only has meaning within its group; for
        // example deviceStatusConfigured is 2 and localDeviceReachabilityUnreachable is also 2.
        final Map<String, Object> constants = new HashMap<>();

        // Hardware Version
        constants.put("hardwareUnknown", 0);
        constants.put("hardwareStringer", 1);
        constants.put("hardwareOmar", 2);
        constants.put("hardwareWallace", 3);

        // Device Status
        constants.put("deviceStatusUnknown", 0);
        // Configured is 2 and Unconfigured is 1 even though they are listed in the other order;
        // JavaScript sees only the values.
        constants.put("deviceStatusConfigured", 2);
        constants.put("deviceStatusUnconfigured", 1);

        // LocalDevice Status
        constants.put("localDeviceReachabilityUnknown", 0);
        constants.put("localDeviceReachabilityReachable", 1);
        constants.put("localDeviceReachabilityUnreachable", 2);
        constants.put("localDeviceReachabilityUpgradingFirmware", 3);

        // RemoteDevice Status
        constants.put("remoteDeviceReachabilityUnknown", 0);
        constants.put("remoteDeviceReachabilityReachable", 1);
        constants.put("remoteDeviceReachabilityUnreachable", 2);
        constants.put("remoteDeviceStatusUnknown", 0);
        constants.put("remoteDeviceStatusConfigured", 2);
        constants.put("remoteDeviceStatusUnconfigured", 1);

        // Sensor Lock Type
        constants.put("sensorLockTypeUnknown", 0);
        constants.put("sensorLockTypeApp", 1);
        constants.put("sensorLockTypeButton", 2);
        constants.put("sensorLockTypeAPI", 3);

        // WiFi Config Step
        constants.put("wifiConfigStepNone", 0);
        constants.put("wifiConfigStepConnecting", 1);
        constants.put("wifiConfigStepQueryingState", 2);
        constants.put("wifiConfigStepConnected", 3);
        constants.put("wifiConfigStepErrored", 4);

        // WiFi Authentication Mode
        constants.put("wifiAuthenticationModeOpen", 0);
        constants.put("wifiAuthenticationModeWEP", 1);
        constants.put("wifiAuthenticationModeWPA_PSK", 2);
        constants.put("wifiAuthenticationModeWPA2_PSK", 3);
        constants.put("wifiAuthenticationModeWPA_WPA2_PSK", 4);

        // WiFi Connection State
        constants.put("wifiConnectionStateUnknown", 0);
        constants.put("wifiConnectionStateUnconfigured", 1);
        constants.put("wifiConnectionStateDisconnected", 2);
        constants.put("wifiConnectionStateScanning", 3);
        constants.put("wifiConnectionStateSSIDUnavailable", 4);
        constants.put("wifiConnectionStateConnecting", 5);
        constants.put("wifiConnectionStateObtainingIP", 6);
        constants.put("wifiConnectionStateConnected", 7);
        constants.put("wifiConnectionStateErrored", 8);
        // The wifiCurrant group numbers its states independently of wifiConnectionState, so
        // Connected is 3 here but 7 above.
        constants.put("wifiCurrantConnectionStateUnknown", 0);
        constants.put("wifiCurrantConnectionStateDisconnected", 1);
        constants.put("wifiCurrantConnectionStateConnecting", 2);
        constants.put("wifiCurrantConnectionStateConnected", 3);
        constants.put("wifiCurrantConnectionStateConnectionLost", 4);
        constants.put("wifiCurrantConnectionStateErrored", 5);
        constants.put("wifiCurrantConnectionStateSecuring", 6);
        constants.put("wifiCurrantConnectionStateAuthenticating", 7);

        return constants;
    }

    @Override
    public void onServiceConnected(BunnyService service) {
        L.d("DeviceBridge.onServiceConnected");

        mLock.writeLock().lock();
        // The device manager is kept in a local so the subscription below runs after the write
        // lock is released.
        DeviceManager device = service.getDevice();
        mDeviceManager = device;
        mTaskManager = service.getTask();
        mLock.writeLock().unlock();

        // If the service has no device manager, both fields stay unusable for setDeviceState and
        // startWiFiConfigTask, which then reject with not connected.
        if (device != null) {
            device.subscribe(this);
        }
    }

    @Override
    public void onServiceDisconnected() {
        L.d("DeviceBridge.onServiceDisconnected");

        mLock.writeLock().lock();

        // Unsubscribes before dropping the reference, the reverse of onServiceConnected.
        if (mDeviceManager != null) {
            mDeviceManager.unsubscribe(this);
            mDeviceManager = null;
        }

        if (mTaskManager != null) {
            mTaskManager = null;
        }

        mLock.writeLock().unlock();
    }

    @Override
    public void onDestroy() {
        L.d("DeviceBridge.onDestroy");
        // Parent cleanup runs first, then the same release as onServiceDisconnected, so a destroy
        // without a prior disconnect still drops the subscription.
        super.onDestroy();

        mLock.writeLock().lock();

        if (mDeviceManager != null) {
            mDeviceManager.unsubscribe(this);
            mDeviceManager = null;
        }

        if (mTaskManager != null) {
            mTaskManager = null;
        }

        mLock.writeLock().unlock();
    }

    //region Event Listener

    @Override
    public void deviceUpdated(final DeviceManager manager, Device device, int type) {
        // The change type is not sent; JavaScript receives only the device's JSON under the key
        // device.
        WritableMap params = new WritableNativeMap();
        params.putMap("device", device.toJSON());
        sendEvent("deviceUpdated", params);
    }

    @Override
    public void sensorUpdated(final DeviceManager manager, Sensor sensor) {
        WritableMap params = new WritableNativeMap();
        params.putMap("sensor", sensor.toJSON());
        sendEvent("sensorUpdated", params);
    }

    //endregion

    //region Exposed Methods

    @ReactMethod
    public void setDeviceState(String deviceID, Integer target, Integer state, final Promise promise) {
        // Copying the field under the read lock gives one consistent manager for the whole call,
        // even if the service disconnects partway through.
        mLock.readLock().lock();
        final DeviceManager manager = mDeviceManager;
        mLock.readLock().unlock();

        // The field is null before the service connects, after a disconnect or destroy, and when
        // the service has no device manager.
        if (manager == null) {
            new BunnyException(1001, "not connected").reject(promise);
            return;
        }

        // Device IDs arrive from JavaScript as strings and are wrapped in ID before the lookup.
        final Device device = manager.getDeviceByID(new ID(deviceID));
        if (device == null) {
            new BunnyException(1001, "unknown device ID").reject(promise);
            return;
        }

        try {
            // The numeric state is mapped through Model.RelayState.forNumber, target is passed on
            // unchanged, and the current activity goes with them. Success resolves with null; a
            // BunnyException rejects with its own code.
            manager.changeTargetToState(getCurrentActivity(), device, Model.RelayState.forNumber(state), target);
            promise.resolve(null);
        } catch (BunnyException e) {
            e.reject(promise);
        }
    }

    @ReactMethod
    public void updateDevice(ReadableMap data, final Promise promise) {
        // Expects a map shaped like { id, name, sensors: [ { name, icon, locks: [ { type,
        // allowOverride } ] } ] }; an absent or empty id is rejected before any request is built.
        String deviceID = data.getString("id");
        if (deviceID == null || deviceID.isEmpty()) {
            promise.reject("1001", "unknown device ID");
            return;
        }

        final ID id = new ID(deviceID);
        final Model.Device.Builder builder = Model.Device.newBuilder();
        // The string ID is sent in its long form, and the whole device, name and every sensor,
        // goes out in one update.
        builder.setDeviceId(id.toLong());
        builder.setName(data.getString("name"));

        ReadableArray sensors = data.getArray("sensors");
        if (sensors == null) {
            promise.reject("1001", "missing sensors");
            return;
        }

        // Each sensor's offset is its index in the array, so order in JavaScript decides offsets:
        // sensors [A, B] become A at offset 0 and B at offset 1.
        for (int o = 0; o < sensors.size(); o++) {
            Model.DeviceSensor.Builder sensor = Model.DeviceSensor.newBuilder();
            sensor.setOffset(o);

            ReadableMap sensorData = sensors.getMap(o);
            sensor.setName(sensorData.getString("name"));
            sensor.setIcon(sensorData.getString("icon"));

            ReadableArray locks = sensorData.getArray("locks");
            // locks may be omitted, and the sensor then goes out with no locks; each lock's type
            // is passed as a raw enum number.
            if (locks != null) {
                for (int l = 0; l < locks.size(); l++) {
                    ReadableMap lockData = locks.getMap(l);

                    Model.SensorLock.Builder lock = Model.SensorLock.newBuilder();
                    lock.setTypeValue(lockData.getInt("type"));

                    // allowOverride is set only when the key is present; otherwise the protobuf
                    // field keeps its default of false.
                    if (lockData.hasKey("allowOverride")) {
                        lock.setAllowOverride(lockData.getBoolean("allowOverride"));
                    }

                    sensor.addLocks(lock.build());
                }
            }

            builder.addSensors(sensor.build());
        }

        // The update is nested as Request.device.updateDevice.device, and the response is
        // unwrapped along the same path.
        Api.Request.Builder request = Api.Request.newBuilder()
            .setDevice(com.veldanex.protocol.Device.DeviceRequest.newBuilder()
                .setUpdateDevice(com.veldanex.protocol.Device.UpdateDeviceRequest.newBuilder()
                    .setDevice(builder.build())));

        SocketManager manager = SocketManager.getInstance();
        // Every branch returns right after settling the promise, so one callback call settles it
        // once. Failures are checked from outer to inner: a transport failure goes to onFailure,
        // then come a top-level error, a missing device section, a missing updateDevice section
        // and finally an error inside it.
        manager.sendRequest(request, new PendingRequest.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                if (response.hasError()) {
                    BunnyException ex = new BunnyException(response.getError());
                    ex.reject(promise);
                    return;
                }

                if (!response.hasDevice()) {
                    promise.reject("1001", "missing device response");
                    return;
                }

                com.veldanex.protocol.Device.DeviceResponse resp = response.getDevice();
                if (!resp.hasUpdateDevice()) {
                    promise.reject("1001", "missing update device response");
                    return;
                }

                com.veldanex.protocol.Device.UpdateDeviceResponse dr = resp.getUpdateDevice();
                if (dr.hasError()) {
                    BunnyException ex = new BunnyException(dr.getError());
                    ex.reject(promise);
                    return;
                }

                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException ex) {
                ex.reject(promise);
            }
        }, 5);
    }

    @ReactMethod
    public void deleteDevice(String deviceID, final Promise promise) {
        ID id = new ID(deviceID);

        // The request and response have the same shape as updateDevice, with deleteDevice in place
        // of updateDevice and only the device's long ID in the body.
        Api.Request.Builder request = Api.Request.newBuilder()
            .setDevice(com.veldanex.protocol.Device.DeviceRequest.newBuilder()
                .setDeleteDevice(com.veldanex.protocol.Device.DeleteDeviceRequest.newBuilder()
                    .setDeviceId(id.toLong())));

        SocketManager manager = SocketManager.getInstance();
        // Only the error and missing-section checks decide the outcome; a successful delete
        // resolves with null and carries no data back.
        manager.sendRequest(request, new PendingRequest.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                if (response.hasError()) {
                    BunnyException ex = new BunnyException(response.getError());
                    ex.reject(promise);
                    return;
                }

                if (!response.hasDevice()) {
                    promise.reject("1001", "missing device response");
                    return;
                }

                com.veldanex.protocol.Device.DeviceResponse resp = response.getDevice();
                if (!resp.hasDeleteDevice()) {
                    promise.reject("1001", "missing delete device response");
                    return;
                }

                com.veldanex.protocol.Device.DeleteDeviceResponse dr = resp.getDeleteDevice();
                if (dr.hasError()) {
                    BunnyException ex = new BunnyException(dr.getError());
                    ex.reject(promise);
                    return;
                }

                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException ex) {
                ex.reject(promise);
            }
        }, 15);

    }

    @ReactMethod
    public void startWiFiConfigTask(String deviceID, final Promise promise) {
        final ID id = new ID(deviceID);
        // Both managers are copied under the read lock, as in setDeviceState.
        mLock.readLock().lock();
        final DeviceManager manager = mDeviceManager;
        final TaskManager taskManager = mTaskManager;
        mLock.readLock().unlock();

        // Both managers are required, so a service that has a device manager but no task manager
        // also rejects as not connected.
        if (manager == null || taskManager == null) {
            new BunnyException(1001, "not connected").reject(promise);
            return;
        }

        Device device = manager.getDeviceByID(id);
        if (device == null) {
            new BunnyException(1001, "unknown device ID").reject(promise);
            return;
        }

        // if there's already active WiFI config task for this device, use it, don't try to make a new one
        for (Task task: taskManager.getTasks()) {
            // Only Wi-Fi config tasks are cast to ConfigureWiFi. Any other type would fail the cast.
            if (task.getType() != Task.TASK_TYPE_CONFIGURE_WIFI) { continue; }

            ConfigureWiFi configTask = (ConfigureWiFi)task;
            // A task executing or waiting for this same Device instance is reused. The comparison
            // is by identity, so it relies on the manager handing out one instance per device.
            if ((configTask.getStatus() == Task.TASK_STATUS_EXECUTING || configTask.getStatus() == Task.TASK_STATUS_WAITING_FOR_DEVICE) &&
                configTask.getDevice() == device) {
                promise.resolve(configTask.toJSON());
                return;
            }
        }

        // No matching task was found, so a new one is built for this device and handed to the task
        // manager.
        ConfigureWiFi task = new ConfigureWiFi(taskManager, device);
        Collection<Task> result = taskManager.addTasks(task);
        // An empty collection from addTasks means nothing was added, and the caller gets a
        // rejection instead of a task.
        if (result.size() == 0) {
            new BunnyException(1001, "could not create task").reject(promise);
            return;
        }

        // Only the first element of the returned collection is serialized, in the same toJSON
        // shape the reuse branch above resolves with.
        Task[] out = new Task[result.size()];
        result.toArray(out);

        promise.resolve(out[0].toJSON());
    }

    //endregion
}
