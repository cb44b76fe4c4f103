/*
 * Exposes the app's configuration, locations and rooms to JavaScript as the React Native module
 * "Config", and pushes config changes to JavaScript as "configChanged" events. The service
 * callbacks store the config and device managers under the inherited read-write lock. Each
 * JavaScript-facing method copies the managers it needs under the read lock, releases it, then
 * works on those local copies. Location and room edits go to their manager singletons, and the
 * promise is settled from a success or failure callback, or from a synchronous BunnyException.
 */
package com.veldanex.bunny.config;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.model.Room;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge is both a service listener, so it learns when the managers exist, and a config
 * listener, so it can relay updates.
 */
public class ConfigBridge extends EventBridge implements BunnyService.Listener,
  ConfigManager.Listener {

  private ConfigManager mConfigManager;
  private DeviceManager mDeviceManager;

  public ConfigBridge(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registering here is what makes onServiceConnected fire and fill in the managers; until then
    // every manager-backed method rejects.
    MainActivity.subscribe(this);
  }

  @Override
  public void onServiceConnected(BunnyService service) {
    L.d("ConfigBridge.onServiceConnected");
    ConfigManager config = service.getConfig();
    DeviceManager device = service.getDevice();
    // Only the field writes happen under the write lock; subscribing afterwards keeps the
    // manager's callback registration outside the locked section.
    mLock.writeLock().lock();
    mConfigManager = config;
    mDeviceManager = device;
    mLock.writeLock().unlock();
    // Any later config change reaches onConfigUpdate from this point on.
    config.subscribe(this);
  }

  @Override
  public void onServiceDisconnected() {
    L.d("ConfigBridge.onServiceDisconnected");
    mLock.writeLock().lock();
    // The null check lets disconnect and destroy both run in either order without unsubscribing
    // twice.
    if (mConfigManager != null) {
      mConfigManager.unsubscribe(this);
      mConfigManager = null;
    }
    mLock.writeLock().unlock();
  }

  @Override
  public void onDestroy() {
    L.d("ConfigBridge.onDestroy");
    // The superclass teardown runs before this bridge drops its config subscription.
    super.onDestroy();
    mLock.writeLock().lock();
    if (mConfigManager != null) {
      mConfigManager.unsubscribe(this);
      mConfigManager = null;
    }
    mLock.writeLock().unlock();
  }

  @Override
  public String getName() {
    // React Native exposes the module to JavaScript under this name.
    return "Config";
  }

  /* Javascript relay spec */

  @Override
  public Map<String, Object> getConstants() {
    // These numbers are sent to JavaScript as module constants so scripts can compare against the
    // same values the native side uses; outletStateUnplugged is 1 and outletStatePluggedIn is 2.
    final Map<String, Object> constants = new HashMap<>();

    constants.put("clientTypeUnknown", 0);
    constants.put("clientTypeWeb", 1);
    constants.put("clientTypeAPI", 2);
    constants.put("clientTypeApp", 3);
    constants.put("clientTypeDevice", 4);

    constants.put("osTypeUnknown", 0);
    constants.put("osTypeiOS", 1);
    constants.put("osTypeAndroid", 2);

    constants.put("outletStateUnknown", 0);
    constants.put("outletStatePluggedIn", 2);
    constants.put("outletStateUnplugged", 1);

    return constants;
  }

  @ReactMethod
  public void get(Promise promise) {
    // The manager is read under the lock and used after release, so a disconnect during the call
    // still leaves this method a usable local reference.
    this.mLock.readLock().lock();
    ConfigManager config = this.mConfigManager;
    this.mLock.readLock().unlock();

    // Both rejections share code "1001" and differ only in message, so scripts must read the
    // message to tell "not connected" from "not loaded".
    if (config == null) {
      promise.reject("1001", "missing config manager");
      return;
    }

    if (!config.getLoaded()) {
      promise.reject("1001", "config not loaded");
      return;
    }

    promise.resolve(config.getConfigJSON());
  }

  @Override
  public void onConfigUpdate(ConfigManager manager) {
    // The event payload nests the full config JSON under the key "config"; get resolves the same
    // config JSON without that wrapper.
    WritableMap configMap = manager.getConfigJSON();

    L.d("onConfigUpdate: %s", configMap.toString());

    WritableMap map = new WritableNativeMap();
    map.putMap("config", configMap);

    sendEvent("configChanged", map);
  }

  // Locations

  @ReactMethod
  public void createLocation(ReadableMap args, final Promise promise) {
    LocationManager manager = LocationManager.getInstance();

    try {
      // Failures can arrive two ways: thrown synchronously before the request starts, or later
      // through onFailure; both settle the promise through BunnyException.reject.
      manager.createLocation(args, new LocationManager.Callback() {
        @Override
        public void onSuccess(Location result) {
          promise.resolve(result.toJSON());
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void updateLocation(ReadableMap args, final Promise promise) {
    LocationManager manager = LocationManager.getInstance();

    try {
      manager.updateLocation(args, new LocationManager.Callback() {
        @Override
        public void onSuccess(Location result) {
          promise.resolve(result.toJSON());
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void deleteLocation(String locId, final Promise promise) {
    ID id = new ID(locId);
    LocationManager manager = LocationManager.getInstance();

    try {
      manager.deleteLocation(id, new LocationManager.Callback() {
        @Override
        public void onSuccess(Location result) {
          // Deletion resolves with null rather than the deleted location.
          promise.resolve(null);
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  // Rooms

  @ReactMethod
  public void createRoom(ReadableMap args, final Promise promise) {
    RoomManager manager = RoomManager.getInstance();

    try {
      manager.createRoom(args, new RoomManager.Callback() {
        @Override
        public void onSuccess(Room result) {
          promise.resolve(result.toJSON());
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void updateRoom(ReadableMap args, final Promise promise) {
    RoomManager manager = RoomManager.getInstance();

    try {
      manager.updateRoom(args, new RoomManager.Callback() {
        @Override
        public void onSuccess(Room result) {
          promise.resolve(result.toJSON());
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void saveRoom(ReadableMap args, final Promise promise) {
    RoomManager manager = RoomManager.getInstance();

    try {
      // Like createRoom and updateRoom, this resolves with the room's JSON on success.
      manager.saveRoom(args, new RoomManager.Callback() {
        @Override
        public void onSuccess(Room result) {
          promise.resolve(result.toJSON());
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException e) {
      e.reject(promise);
    }
  }

  @ReactMethod
  public void deleteRoom(String roomId, final Promise promise) {
    // The string id is wrapped before the manager call, so an id the ID constructor cannot accept
    // fails here, outside the try block.
    ID id = new ID(roomId);
    RoomManager manager = RoomManager.getInstance();

    try {
      manager.deleteRoom(id, new RoomManager.Callback() {
        @Override
        public void onSuccess(Room result) {
          promise.resolve(null);
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void addDeviceToRoom(String roomId, String deviceId, final Promise promise) {
    // Room and device ids are wrapped before the manager call, so argument order matters: the
    // device comes first and the room second.
    ID devId = new ID(deviceId), rmId = new ID(roomId);
    RoomManager manager = RoomManager.getInstance();

    try {
      manager.addDeviceToRoom(devId, rmId, new RoomManager.Callback() {
        @Override
        public void onSuccess(Room result) {
          promise.resolve(null);
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void removeDeviceFromRoom(String roomId, String deviceId, final Promise promise) {
    // Same order as addDeviceToRoom: device id first, then room id.
    ID devId = new ID(deviceId), rmId = new ID(roomId);
    RoomManager manager = RoomManager.getInstance();

    try {
      manager.removeDeviceFromRoom(devId, rmId, new RoomManager.Callback() {
        @Override
        public void onSuccess(Room result) {
          // Membership changes resolve null, so scripts get no updated room back.
          promise.resolve(null);
        }

        @Override
        public void onFailure(BunnyException e) {
          e.reject(promise);
        }
      });
    } catch (BunnyException exc) {
      exc.reject(promise);
    }
  }

  @ReactMethod
  public void setRoomState(String roomId, Integer state, Promise promise) {
    ID id = new ID(roomId);
    this.mLock.readLock().lock();
    ConfigManager config = this.mConfigManager;
    DeviceManager device = this.mDeviceManager;
    this.mLock.readLock().unlock();

    // Both managers are needed here, the config manager to find the room and the device manager to
    // switch it, so a missing device manager also rejects with the "missing config manager"
    // message.
    if (config == null || device == null) {
      promise.reject("1001", "missing config manager");
      return;
    }

    // The room is resolved from the local config snapshot; an id not in the config rejects with a
    // BunnyException whose code is 1001.
    Room room = config.getRoom(id);

    if (room == null) {
      new BunnyException(1001, "unknown room").reject(promise);
      return;
    }

    try {
      // The integer from JavaScript is mapped through the protocol's RelayState enum; as a
      // generated protobuf enum, forNumber returns null for numbers it does not define.
      device.changeTargetToState(this.getCurrentActivity(), room,
        Model.RelayState.forNumber(state), 0);
      // The promise resolves once changeTargetToState returns without throwing.
      promise.resolve(null);
    } catch (BunnyException exc) {
       // Errors are logged before rejecting so native logs keep the failure even if the script
       // ignores the rejection.
       L.e("error setting room state: %s", exc.toString());
       exc.reject(promise);
    }
  }
}
