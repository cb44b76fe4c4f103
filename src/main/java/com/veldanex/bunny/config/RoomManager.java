/*
 * Turns room edits and room membership changes into protocol requests sent through the API
 * singleton under the current account, and reports the outcome through one Callback. Most methods
 * first check the React Native map and ConfigManager and throw BunnyException before any request
 * is made. createRoom needs a known location; updateRoom, saveRoom and the device methods need a
 * known room. Responses are unwrapped in a fixed order: top-level error, room section, the
 * operation's own section, then that section's error. initialize() must run before any request.
 */
package com.veldanex.bunny.config;

import androidx.annotation.NonNull;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Room;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class RoomManager {
    /**
     * Create, update and save pass a room model to onSuccess; delete and the device add and remove
     * calls pass null.
     */
    public interface Callback {
        void onSuccess(final com.veldanex.bunny.model.Room room);
        void onFailure(@NonNull final BunnyException error);
    }


    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile RoomManager mManager;
    /**
     * Null until initialize() runs. Every request method calls mAccountManager.getAccount(), and
     * all but deleteRoom read mConfigManager before sending.
     */
    private AccountManager mAccountManager;
    private ConfigManager mConfigManager;

    private RoomManager() {}

    /**
     * The instance is checked twice, outside and inside the lock, so concurrent first calls still
     * build only one instance. The monitor taken is ConfigManager.class, so this path contends
     * with any other code that locks that class.
     */
    public static RoomManager getInstance() {
        if (mManager == null) {
            synchronized (ConfigManager.class) {
                if (mManager == null)
                    mManager = new RoomManager();
            }
        }
        return mManager;
    }

    public void initialize(AccountManager accountManager, ConfigManager configManager) {
        this.mAccountManager = accountManager;
        this.mConfigManager = configManager;
    }

    /**
     * Throws before sending when the location ID or name is missing, or when the location is not
     * in ConfigManager; otherwise the result arrives only through the callback.
     */
    public void createRoom(ReadableMap roomMap, @NonNull final Callback callback) throws BunnyException {
        Room.CreateRoomRequest.Builder createRequestBuilder = Room.CreateRoomRequest.newBuilder();

        String locationIdStr = roomMap.getString("locationId");
        if (locationIdStr == null || locationIdStr.isEmpty())
            throw new BunnyException(1001, "missing location ID");
        ID locationId = new ID(locationIdStr);
        // The Location found here is captured by the response handler below and attached to the
        // new Room model, which is why it must exist before the request is made.
        Location location = mConfigManager.locationById(locationId);
        if (location == null)
            throw new BunnyException(1001, "unknown location");
        createRequestBuilder.setLocationId(locationId.toLong());

        String name = roomMap.getString("name");
        // Null and empty names are both rejected with code 1001.
        if (name == null || name.isEmpty())
            throw new BunnyException(1001, "missing name");
        createRequestBuilder.setName(name);

        // A null or empty icon leaves the field unset rather than sending an empty string.
        if (roomMap.hasKey("icon")) {
            String icon = roomMap.getString("icon");
            if (icon != null && !icon.isEmpty())
                createRequestBuilder.setIcon(icon);
        }

        Room.RoomRequest roomRequest = Room.RoomRequest.newBuilder().setCreate(createRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setRoom(roomRequest);

        // Each level of the response is checked from the outside in, and every failure branch
        // returns, so no deeper field is read.
        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasRoom()) {
                    callback.onFailure(new BunnyException(1001, "missing room response"));
                    return;
                }
                Room.RoomResponse roomResponse = response.getRoom();
                if (!roomResponse.hasCreate()) {
                    callback.onFailure(new BunnyException(1001, "missing room create response"));
                    return;
                }
                Room.CreateRoomResponse createResponse = roomResponse.getCreate();
                if (createResponse.hasError()) {
                    callback.onFailure(new BunnyException(createResponse.getError()));
                    return;
                }
                // Unlike update and save, a new Room model is built here from the server's room
                // plus the captured location.
                com.veldanex.bunny.model.Room room = new com.veldanex.bunny.model.Room(createResponse.getRoom(), location);
                callback.onSuccess(room);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                // Cancellation maps to failure code 1001, the code shared with validation and
                // malformed-response errors; only the message tells them apart.
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Requires the room to be in ConfigManager, because the success path updates that same object.
     */
    public void updateRoom(ReadableMap roomMap, @NonNull final Callback callback) throws BunnyException {
        Room.UpdateRoomRequest.Builder updateRequestBuilder = Room.UpdateRoomRequest.newBuilder();

        String idStr = roomMap.getString("id");
        if (idStr == null || idStr.isEmpty())
            throw new BunnyException(1001, "missing room ID");
        ID roomId = new ID(idStr);
        // The lookup happens before the request, so an unknown ID fails fast with a thrown
        // exception and the handler has a model to update.
        com.veldanex.bunny.model.Room room = mConfigManager.roomById(roomId);
        if (room == null)
            throw new BunnyException(1001, "unknown room");
        updateRequestBuilder.setRoomId(roomId.toLong());

        String name = roomMap.getString("name");
        if (name == null || name.isEmpty())
            throw new BunnyException(1001, "missing name");
        updateRequestBuilder.setName(name);

        if (roomMap.hasKey("icon")) {
            String icon = roomMap.getString("icon");
            if (icon != null && !icon.isEmpty())
                updateRequestBuilder.setIcon(icon);
        }

        Room.RoomRequest roomRequest = Room.RoomRequest.newBuilder().setUpdate(updateRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setRoom(roomRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasRoom()) {
                    callback.onFailure(new BunnyException(1001, "missing room response"));
                    return;
                }
                Room.RoomResponse roomResponse = response.getRoom();
                if (!roomResponse.hasUpdate()) {
                    callback.onFailure(new BunnyException(1001, "missing room update response"));
                    return;
                }
                Room.UpdateRoomResponse updateResponse = roomResponse.getUpdate();
                if (updateResponse.hasError()) {
                    callback.onFailure(new BunnyException(updateResponse.getError()));
                    return;
                }
                // onSuccess receives the same instance that roomById returned, after partialUpdate
                // has applied the server's room to it.
                room.partialUpdate(updateResponse.getRoom());
                callback.onSuccess(room);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Sends a full Model.Room inside a save request, including its device list. updateRoom, by
     * contrast, sends only the ID, name and icon.
     */
    public void saveRoom(ReadableMap roomMap, @NonNull final Callback callback) throws BunnyException {
        Room.SaveRoomRequest.Builder saveRequestBuilder = Room.SaveRoomRequest.newBuilder();
        Model.Room.Builder saveBuilder = Model.Room.newBuilder();

        String idStr = roomMap.getString("id");
        if (idStr == null || idStr.isEmpty())
            throw new BunnyException(1001, "missing room ID");
        ID roomId = new ID(idStr);
        com.veldanex.bunny.model.Room room = mConfigManager.roomById(roomId);
        if (room == null)
            throw new BunnyException(1001, "unknown room");
        // The room ID goes into the inner Model.Room itself, not into the outer save request.
        saveBuilder.setRoomId(roomId.toLong());

        String name = roomMap.getString("name");
        if (name == null || name.isEmpty())
            throw new BunnyException(1001, "missing name");
        saveBuilder.setName(name);

        if (roomMap.hasKey("icon")) {
            String icon = roomMap.getString("icon");
            if (icon != null && !icon.isEmpty())
                saveBuilder.setIcon(icon);
        }

        // A null array adds no devices. Otherwise each entry is read as an ID string and added as
        // its long value in array order.
        ReadableArray deviceIds = roomMap.getArray("deviceIds");
        if (deviceIds != null) {
            for (int i=0; i < deviceIds.size(); i++) {
                String deviceIdStr = deviceIds.getString(i);
                ID deviceId = new ID(deviceIdStr);
                saveBuilder.addDevices(deviceId.toLong());
            }
        }

        // The room is wrapped in layers: Model.Room inside SaveRoomRequest, inside RoomRequest,
        // inside Api.Request.
        saveRequestBuilder.setRoom(saveBuilder.build());
        Room.RoomRequest roomRequest = Room.RoomRequest.newBuilder().setSave(saveRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setRoom(roomRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasRoom()) {
                    callback.onFailure(new BunnyException(1001, "missing room response"));
                    return;
                }
                Room.RoomResponse roomResponse = response.getRoom();
                if (!roomResponse.hasSave()) {
                    callback.onFailure(new BunnyException(1001, "missing room save response"));
                    return;
                }
                Room.SaveRoomResponse saveResponse = roomResponse.getSave();
                if (saveResponse.hasError()) {
                    callback.onFailure(new BunnyException(saveResponse.getError()));
                    return;
                }
                // As in updateRoom, the cached model is updated with partialUpdate and that same
                // instance is returned.
                room.partialUpdate(saveResponse.getRoom());
                callback.onSuccess(room);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Unlike updateRoom and saveRoom, no ConfigManager check is made; the ID goes straight into
     * the request, and success passes null.
     */
    public void deleteRoom(@NonNull final ID roomId, @NonNull final Callback callback) throws BunnyException {
        Room.DeleteRoomRequest.Builder deleteRequestBuilder = Room.DeleteRoomRequest.newBuilder();

        deleteRequestBuilder.setRoomId(roomId.toLong());

        Room.RoomRequest roomRequest = Room.RoomRequest.newBuilder().setDelete(deleteRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setRoom(roomRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasRoom()) {
                    callback.onFailure(new BunnyException(1001, "missing room response"));
                    return;
                }
                Room.RoomResponse roomResponse = response.getRoom();
                if (!roomResponse.hasDelete()) {
                    callback.onFailure(new BunnyException(1001, "missing room delete response"));
                    return;
                }
                Room.DeleteRoomResponse deleteResponse = roomResponse.getDelete();
                if (deleteResponse.hasError()) {
                    callback.onFailure(new BunnyException(deleteResponse.getError()));
                    return;
                }
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Both the room and the device must be known to ConfigManager before the request is built. The
     * unknown-room message includes the room ID.
     */
    public void addDeviceToRoom(@NonNull final ID deviceId, @NonNull final ID roomId, @NonNull final Callback callback) throws BunnyException {
        com.veldanex.bunny.model.Room room = mConfigManager.roomById(roomId);
        if (room == null)
            throw new BunnyException(1001, "unknown room " + roomId.toString());
        if (mConfigManager.deviceById(deviceId) == null)
            throw new BunnyException(1001, "unknown device");

        Room.AddDeviceRoomRequest.Builder addDeviceRequestBuilder = Room.AddDeviceRoomRequest.newBuilder();

        addDeviceRequestBuilder.setDeviceId(deviceId.toLong());
        addDeviceRequestBuilder.setRoomId(roomId.toLong());

        Room.RoomRequest roomRequest = Room.RoomRequest.newBuilder().setAddDevice(addDeviceRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setRoom(roomRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasRoom()) {
                    callback.onFailure(new BunnyException(1001, "missing room response"));
                    return;
                }
                Room.RoomResponse roomResponse = response.getRoom();
                if (!roomResponse.hasAddDevice()) {
                    callback.onFailure(new BunnyException(1001, "missing room add device response"));
                    return;
                }
                Room.AddDeviceRoomResponse addDeviceResponse = roomResponse.getAddDevice();
                if (addDeviceResponse.hasError()) {
                    callback.onFailure(new BunnyException(addDeviceResponse.getError()));
                    return;
                }
                // The cached room was looked up only for validation; nothing local changes here,
                // and onSuccess receives null.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Works like addDeviceToRoom, with the same local checks, but sends a remove request instead.
     */
    public void removeDeviceFromRoom(@NonNull final ID deviceId, @NonNull final ID roomId, @NonNull final Callback callback) throws BunnyException {
        com.veldanex.bunny.model.Room room = mConfigManager.roomById(roomId);
        if (room == null)
            throw new BunnyException(1001, "unknown room " + roomId.toString());
        if (mConfigManager.deviceById(deviceId) == null)
            throw new BunnyException(1001, "unknown device");

        Room.RemoveDeviceRoomRequest.Builder removeDeviceRequestBuilder = Room.RemoveDeviceRoomRequest.newBuilder();

        removeDeviceRequestBuilder.setDeviceId(deviceId.toLong());
        removeDeviceRequestBuilder.setRoomId(roomId.toLong());

        Room.RoomRequest roomRequest = Room.RoomRequest.newBuilder().setRemoveDevice(removeDeviceRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setRoom(roomRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasRoom()) {
                    callback.onFailure(new BunnyException(1001, "missing room response"));
                    return;
                }
                Room.RoomResponse roomResponse = response.getRoom();
                if (!roomResponse.hasRemoveDevice()) {
                    callback.onFailure(new BunnyException(1001, "missing room remove device response"));
                    return;
                }
                Room.RemoveDeviceRoomResponse removeDeviceResponse = roomResponse.getRemoveDevice();
                if (removeDeviceResponse.hasError()) {
                    callback.onFailure(new BunnyException(removeDeviceResponse.getError()));
                    return;
                }
                // As with adding, success passes null and this method leaves the cached room
                // untouched.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }
}
