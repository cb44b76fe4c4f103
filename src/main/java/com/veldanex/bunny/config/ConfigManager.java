/*
 * Keeps an in-memory cache of the account configuration: locations plus ID-keyed maps of their
 * devices, deleted devices, sensors, rooms, groups, zones, rules and clients, all guarded by the
 * shared read-write lock `_lock`. On login the cache is first filled from a Base64 protobuf stored
 * in SharedPreferences, then refreshed from the server through the API, and refreshed again over
 * the socket each time it connects. A full response goes through processAccountConfig, which
 * matches locations by ID, turns each into a LocationUpdate and applies that to the maps and to
 * DeviceManager before saving the response. Single-location, device, presence, status and sensor
 * messages patch cached objects in place and report changes to DeviceManager or to ConfigManager
 * listeners. initialize must run before any of this, because it sets the context and managers
 * these paths use.
 */
package com.veldanex.bunny.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.client.PendingRequest;
import com.veldanex.bunny.client.SocketManager;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.model.Client;
import com.veldanex.bunny.model.Group;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.model.LocationUpdate;
import com.veldanex.bunny.model.Room;
import com.veldanex.bunny.model.Rule;
import com.veldanex.bunny.model.Sensor;
import com.veldanex.bunny.model.Zone;
import com.veldanex.bunny.utility.Broadcaster;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Config;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ConfigManager
 * in-memory store for all of the current cached config
 */

public class ConfigManager extends Broadcaster<ConfigManager.Listener> implements DeviceManager.Listener, AccountManager.Listener, SocketManager.Listener, LocationStateManager.Listener {

    /**
     * Callback for code that tracks the cached config; onUpdate calls it after full or
     * per-location processing and after a location delete, always once the write lock has been
     * released.
     */
    public interface Listener {
        void onConfigUpdate(ConfigManager cm);
    }

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile ConfigManager mManager = null;
    /**
     * Set by initialize and used only to open the "config" SharedPreferences, so reading, storing
     * or clearing config needs initialize to have run first.
     */
    private Context mContext;
    /**
     * Set to true under the write lock once processAccountConfig finishes without error; read
     * through getLoaded.
     */
    private boolean mLoaded;

    /**
     * Collaborators set in initialize: DeviceManager is told about added, removed and updated
     * devices and sensors, LocalDeviceManager gets newly added devices to match, SocketManager and
     * AccountManager drive refreshes.
     */
    private DeviceManager mDeviceManager;
    private LocalDeviceManager mLocalDeviceManager;
    private SocketManager mSocketManager;
    private AccountManager mAccountManager;

    /**
     * Each Location owns its devices, rooms, groups, zones and rules; the maps below index those
     * same objects by ID, so lookups need not walk every location.
     */
    private Map<ID,Location> mLocations = new HashMap<>();
    /**
     * Live devices across all locations, kept in step by applyUpdates and deleteLocation.
     */
    private Map<ID,Device> mDevices = new HashMap<>();
    /**
     * Devices reported as deleted, held apart from mDevices and changed only through the
     * deleted-device lists of a LocationUpdate.
     */
    private Map<ID,Device> mDeletedDevices = new HashMap<>();
    private Map<ID,Room> mRooms = new HashMap<>();
    private Map<ID,Group> mGroups = new HashMap<>();
    private Map<ID,Zone> mZones = new HashMap<>();
    private Map<ID,Rule> mRules = new HashMap<>();
    /**
     * Passed to every Location on creation and update so the location can resolve clients from it.
     */
    private HashMap<ID,Client> mClients = new HashMap<>();
    /**
     * Sensors keyed by sensor ID, so status and sensor broadcasts can reach a sensor without going
     * through its device.
     */
    private Map<ID,Sensor> mSensors = new HashMap<>();

    private Map<ID,Number> mCommandCounters = new HashMap<>();

    /**
     * The unsynchronized null check skips locking once the instance exists; the second check under
     * the class lock stops two threads that both saw null from each creating an instance.
     */
    public static ConfigManager getInstance() {
        if (mManager == null) {
            synchronized (ConfigManager.class) {
                if (mManager == null)
                    mManager = new ConfigManager();
            }
        }
        return mManager;
    }

    /**
     * Stores the collaborators and subscribes this object to socket, device, account and
     * location-state events, so any of those events can start a refresh or an update once this has
     * run.
     */
    public void initialize(Context context, AccountManager accountManager, DeviceManager deviceManager, LocalDeviceManager localDeviceManager, SocketManager socketManager, LocationStateManager locationStateManager) {
        mContext = context;
        mAccountManager = accountManager;
        mDeviceManager = deviceManager;
        mLocalDeviceManager = localDeviceManager;
        mSocketManager = socketManager;
        mSocketManager.subscribe(this);
        mDeviceManager.subscribe(this);
        mAccountManager.subscribe(this);
        locationStateManager.subscribe(this);
    }

    /**
     * Reads the flag under the read lock so it is seen consistently with the maps it describes.
     */
    public boolean getLoaded() {
        boolean loaded;
        _lock.readLock().lock();
        loaded = mLoaded;
        _lock.readLock().unlock();
        return loaded;
    }

    /**
     * Every collection getter copies the values into a new ArrayList while holding the read lock,
     * so callers can iterate without the lock even while writers change the map; the element
     * objects themselves are shared, not copied.
     */
    public Collection<Location> getLocations() {
        ArrayList<Location> locations;
        _lock.readLock().lock();
        locations = new ArrayList<>(mLocations.values());
        _lock.readLock().unlock();
        return locations;
    }

    public Collection<Device> getDevices() {
        ArrayList<Device> devices;
        _lock.readLock().lock();
        devices = new ArrayList<>(mDevices.values());
        _lock.readLock().unlock();
        return devices;
    }

    public Collection<Device> getDeletedDevices() {
        ArrayList<Device> devices;
        _lock.readLock().lock();
        devices = new ArrayList<>(mDeletedDevices.values());
        _lock.readLock().unlock();
        return devices;
    }

    public Collection<Room> getRooms() {
        ArrayList<Room> rooms;
        _lock.readLock().lock();
        rooms = new ArrayList<>(mRooms.values());
        _lock.readLock().unlock();
        return rooms;
    }

    /**
     * Same lookup as roomById; returns null for an ID that is not cached.
     */
    public Room getRoom(ID roomID) {
        Room room;
        _lock.readLock().lock();
        room = mRooms.get(roomID);
        _lock.readLock().unlock();
        return room;
    }
    
    public Collection<Group> getGroups() {
        ArrayList<Group> groups;
        _lock.readLock().lock();
        groups = new ArrayList<>(mGroups.values());
        _lock.readLock().unlock();
        return groups;
    }

    public Collection<Zone> getZones() {
        ArrayList<Zone> zones;
        _lock.readLock().lock();
        zones = new ArrayList<>(mZones.values());
        _lock.readLock().unlock();
        return zones;
    }

    public Collection<Rule> getRules() {
        ArrayList<Rule> rules;
        _lock.readLock().lock();
        rules = new ArrayList<>(mRules.values());
        _lock.readLock().unlock();
        return rules;
    }

    public Collection<Client> getClients() {
        ArrayList<Client> clients;
        _lock.readLock().lock();
        clients = new ArrayList<Client>(mClients.values());
        _lock.readLock().unlock();
        return clients;
    }

    public Collection<Sensor> getSensors() {
        ArrayList<Sensor> sensors;
        _lock.readLock().lock();
        sensors = new ArrayList<>(mSensors.values());
        _lock.readLock().unlock();
        return sensors;
    }

    /**
     * Single-entry lookups return null when the ID is absent.
     */
    public Location locationById(ID locationID) {
        Location location;
        _lock.readLock().lock();
        location = mLocations.get(locationID);
        _lock.readLock().unlock();
        return location;
    }

    public Device deviceById(ID deviceID) {
        Device device;
        _lock.readLock().lock();
        device = mDevices.get(deviceID);
        _lock.readLock().unlock();
        return device;
    }

    public Device deletedDeviceById(ID deviceID) {
        Device device;
        _lock.readLock().lock();
        device = mDeletedDevices.get(deviceID);
        _lock.readLock().unlock();
        return device;
    }

    public Room roomById(ID roomID) {
        Room room;
        _lock.readLock().lock();
        room = mRooms.get(roomID);
        _lock.readLock().unlock();
        return room;
    }

    public Rule ruleById(ID ruleID) {
        Rule rule;
        _lock.readLock().lock();
        rule = mRules.get(ruleID);
        _lock.readLock().unlock();
        return rule;
    }

    public Client clientById(ID clientID) {
        Client client;
        _lock.readLock().lock();
        client = mClients.get(clientID);
        _lock.readLock().unlock();
        return client;
    }

    /**
     * Empties every cache map and removes the stored config while holding the write lock, so
     * readers never see a half-cleared state; finally releases the lock even if the preferences
     * step throws. Listeners are not notified here.
     */
    public void clearConfig() {
        try {
			_lock.writeLock().lock();
			mLocations.clear();
			mDevices.clear();
            mDeletedDevices.clear();
			mRooms.clear();
			mGroups.clear();
			mZones.clear();
			mRules.clear();

            mClients.clear();
            mSensors.clear();

            mCommandCounters.clear();

			// commit writes synchronously, so the stored entry is gone before the lock is
			// released.
			SharedPreferences prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("config");
			editor.commit();
		} catch (Throwable e) {
			L.e(e, "error clearing config");
		} finally {
            _lock.writeLock().unlock();
        }
    }

    /**
     * Reverses storeConfig: the "config" string is the AccountConfigResponse protobuf bytes in
     * Base64 without padding. Returns null when nothing is stored or when decoding or parsing
     * fails; those errors are logged, not thrown, so callers treat corrupt data like missing data.
     */
    private Config.AccountConfigResponse readStoredConfig() {
        SharedPreferences prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        String encoded = prefs.getString("config", null);
        if (encoded == null) {
            return null;
        } else {
            try {
                // The flag must match the one storeConfig encodes with.
                byte[] data = Base64.decode(encoded, Base64.NO_PADDING);
                return Config.AccountConfigResponse.parseFrom(data);
            } catch (IllegalArgumentException e) {
                L.e(e, "invalid base64 encoding of stored config");
            } catch (InvalidProtocolBufferException e) {
                L.e(e, "invalid protobuf encoding of stored config");
            }
        }
        return null;
    }

    /**
     * Saves a whole response under the "config" key, replacing any earlier one. The refresh
     * callbacks call it after processAccountConfig, and processLocationConfig and
     * processLocationDelete call it with a patched copy of the stored response.
     */
    private void storeConfig(Config.AccountConfigResponse config) {
        String encoded = Base64.encodeToString(config.toByteArray(), Base64.NO_PADDING);
        SharedPreferences prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config", encoded);
        editor.commit();
    }
    
    /**
     * Builds a React Native map with the keys locations, devices, sensors, groups, rooms, zones,
     * rules and clients, each mapping an ID string to that object's toJSON result; deleted devices
     * are left out. The read lock is held for the whole build, so every section reflects the same
     * cache state.
     */
    public WritableMap getConfigJSON() {
        WritableMap config;
        _lock.readLock().lock();
        config = new WritableNativeMap();

        WritableMap locations = new WritableNativeMap();
        for (Location location : mLocations.values()) {
            locations.putMap(location.getID().toString(), location.toJSON());
        }
        config.putMap("locations", locations);

        WritableMap devices = new WritableNativeMap();
        for (Device device : mDevices.values()) {
            devices.putMap(device.getID().toString(), device.toJSON());
        }
        config.putMap("devices", devices);

        WritableMap sensors = new WritableNativeMap();
        for (Sensor sensor : mSensors.values()) {
            sensors.putMap(sensor.getID().toString(), sensor.toJSON());
        }
        config.putMap("sensors", sensors);

        WritableMap groups = new WritableNativeMap();
        for (Group group : mGroups.values()) {
            groups.putMap(group.getID().toString(), group.toJSON());
        }
        config.putMap("groups", groups);

        WritableMap rooms = new WritableNativeMap();
        for (Room room : mRooms.values()) {
            rooms.putMap(room.getID().toString(), room.toJSON());
        }
        config.putMap("rooms", rooms);

        WritableMap zones = new WritableNativeMap();
        for (Zone zone : mZones.values()) {
            zones.putMap(zone.getID().toString(), zone.toJSON());
        }
        config.putMap("zones", zones);

        WritableMap rules = new WritableNativeMap();
        for (Rule rule : mRules.values()) {
            rules.putMap(rule.getID().toString(), rule.toJSON());
        }
        config.putMap("rules", rules);

        WritableMap clients = new WritableNativeMap();
        for (Client client : mClients.values()) {
            clients.putMap(client.getID().toString(), client.toJSON());
        }
        config.putMap("clients", clients);

        _lock.readLock().unlock();
        return config;
    }

    /**
     * Full sync. Under the write lock each response location is updated in place if cached,
     * keeping the same object, or created if new; either way it yields a LocationUpdate. Cached
     * locations missing from the response are deleted, the new map is swapped in and the updates
     * are applied. For example, with cached locations A and B and a response holding B and C, B is
     * updated, C is created, A is deleted and mLocations becomes {B, C}. Device matching and
     * listeners run only on success, after the lock is released.
     */
    private void processAccountConfig(Config.AccountConfigResponse config) {
        // Sized to the response because exactly one update is added per response location.
        ArrayList<LocationUpdate> locationUpdates = new ArrayList<>(config.getLocationCount());

        boolean ok = false;
        try {
            _lock.writeLock().lock();

            HashMap<ID,Location> newLocations = new HashMap<>(config.getLocationCount());
            for (Model.Location modelLocation : config.getLocationList()) {
                ID locationID = new ID(modelLocation.getLocationId());
                Location location = mLocations.get(locationID);
                if (location == null) {
                    location = new Location(modelLocation, mClients);
                    LocationUpdate locationUpdate = location.initialLocationUpdate();
                    locationUpdates.add(locationUpdate);
                } else {
                    LocationUpdate locationUpdate = location.update(modelLocation, mClients);
                    locationUpdates.add(locationUpdate);
                }

                newLocations.put(locationID, location);
            }

            // Iterates over a copy because deleteLocation removes entries from mLocations, which
            // would break an iterator on the map itself.
            for (Location location : new ArrayList<>(mLocations.values())) {
                if (!newLocations.containsKey(location.getID())) {
                    deleteLocation(location);
                }
            }

            // Swapped after the deletions, so that deleteLocation's removal from the old map
            // changes nothing that survives.
            mLocations = newLocations;
            // Runs after deleteLocation, so an object whose ID moved from a deleted location to a
            // kept one is removed first and then re-added, and ends up present.
            applyUpdates(locationUpdates);
            mLoaded = true;
            ok = true;
        } catch (Throwable e) {
            L.e(e,"error processing account config");
        } finally {
            _lock.writeLock().unlock();
        }

        // matchDevices is called once for each update, including ones whose addedDevices list is
        // empty.
        if (ok) {
            for (LocationUpdate locationUpdate : locationUpdates) {
                mLocalDeviceManager.matchDevices(locationUpdate.addedDevices);
            }

            onUpdate();
        }
    }

    /**
     * Calls listeners synchronously on the calling thread.
     */
    private void onUpdate() {
        for (ConfigManager.Listener listener : getListeners()) {
            listener.onConfigUpdate(this);
        }
    }

    /**
     * Applies one location message: it creates or updates the cached Location, applies its
     * LocationUpdate, then patches the stored response so a later login sees the change. The
     * stored entry with the same location ID is replaced, or the location is appended if none
     * matches. When nothing is stored, only memory changes. Returns the cached Location, which is
     * the same instance across updates.
     */
    public Location processLocationConfig(Model.Location location) {
        _lock.writeLock().lock();
        ID locationID = new ID(location.getLocationId());
        Location l = mLocations.get(locationID);
        LocationUpdate locationUpdate;
        if (l == null) {
            l = new Location(location, mClients);
            locationUpdate = l.initialLocationUpdate();
            mLocations.put(l.getID(), l);
        } else {
            locationUpdate = l.update(location, mClients);
        }
        ArrayList<LocationUpdate> updates = new ArrayList<>(1);
        updates.add(locationUpdate);
        applyUpdates(updates);

        // Editing the stored copy in place keeps the other stored locations as they were; the loop
        // stops at the first matching ID.
        Config.AccountConfigResponse config = readStoredConfig();
        if (config != null) {
            Config.AccountConfigResponse.Builder b = config.toBuilder();
            boolean found = false;
            for (int i=0; i<b.getLocationCount(); i++) {
                Model.Location existingLocation = b.getLocation(i);
                if (existingLocation.getLocationId() == location.getLocationId()) {
                    b.setLocation(i, location);
                    found = true;
                    break;
                }
            }
            if (!found) {
                b.addLocation(location);
            }
            storeConfig(b.build());
        }
        _lock.writeLock().unlock();

        // Local matching runs only when the update added devices; listeners are notified in every
        // case.
        if (locationUpdate != null && locationUpdate.addedDevices.size() > 0) {
            mLocalDeviceManager.matchDevices(locationUpdate.addedDevices);
        }
        onUpdate();

        return l;
    }

    /**
     * Looks up the cached device and applies the partial message to it. Unknown IDs are ignored.
     * partialUpdate returns a change value where 0 means nothing changed, and DeviceManager hears
     * of a change only when it is non-zero and the lock has been released.
     */
    public void processDevicePartialUpdate(Model.Device modelDevice) {
        _lock.readLock().lock();
        ID deviceID = new ID(modelDevice.getDeviceId());
        Device device = mDevices.get(deviceID);
        int updates = 0;
        if (device != null) {
            updates = device.partialUpdate(modelDevice);
        }
        _lock.readLock().unlock();

        if (device != null && updates != 0) {
            mDeviceManager.onDeviceUpdated(device, updates);
        }
    }

    /**
     * Removes a cached location and everything it owns, then drops its entry from the stored
     * response. If nothing is stored, it returns before notifying listeners. Otherwise listeners
     * are notified even when the ID matched nothing, and the store is rewritten only if a match
     * was found.
     */
    public void processLocationDelete(Model.Location deletedLocation) {
        _lock.writeLock().lock();
        ID locationID = new ID(deletedLocation.getLocationId());
        Location location = mLocations.get(locationID);
        if (location != null) {
            deleteLocation(location);
        }

        Config.AccountConfigResponse config = readStoredConfig();
        if (config == null) {
            _lock.writeLock().unlock();
            return;
        }

        Config.AccountConfigResponse.Builder b = config.toBuilder();
        boolean found = false;
        for (int i=0; i<b.getLocationCount(); i++) {
            Model.Location existingLocation = b.getLocation(i);
            if (existingLocation.getLocationId() == deletedLocation.getLocationId()) {
                b.removeLocation(i);
                found = true;
                break;
            }
        }
        if (found) {
            storeConfig(b.build());
        }
        _lock.writeLock().unlock();
        onUpdate();
    }

    /**
     * The lock covers only the lookup; updatePresence and the DeviceManager callback run after it
     * is released, and the callback fires only for a non-zero change result.
     */
    public void processDevicePresence(Model.ReachabilityBroadcast broadcast) {
        _lock.readLock().lock();
        ID deviceID = new ID(broadcast.getDeviceId());
        Device device = mDevices.get(deviceID);
        _lock.readLock().unlock();

        if (device != null) {
            int changes = device.updatePresence(broadcast);
            if (changes != 0) {
                mDeviceManager.onDeviceUpdated(device, changes);
            }
        }
    }

    /**
     * For each device status in each broadcast, the device is found under a short read lock, its
     * status is applied, and then each entry of its sensor map, keyed by sensor ID, is applied to
     * the cached sensor. Unknown device or sensor IDs are logged and skipped without stopping the
     * rest. The lock is taken per lookup, so DeviceManager callbacks run without it.
     */
    public void processDeviceStatuses(List<Model.DeviceStatusBroadcast> broadcasts) {
        if (broadcasts == null || broadcasts.size() == 0) {
            return;
        }

        for (Model.DeviceStatusBroadcast broadcast : broadcasts) {
            List<Model.DeviceStatus> statuses = broadcast.getDevicesList();
            for (Model.DeviceStatus deviceStatus : statuses) {
                _lock.readLock().lock();
                ID deviceID = new ID(deviceStatus.getDeviceId());
                Device device = mDevices.get(deviceID);
                _lock.readLock().unlock();

                if (device == null) {
                    L.w("Unknown device ID: %s", deviceID);
                    continue;
                }

                // A change result of 0 means the status altered nothing, so DeviceManager is not
                // called.
                int changes = device.updateStatus(deviceStatus);
                if (changes != 0) {
                    mDeviceManager.onDeviceUpdated(device, changes);
                }

                Map<Long,Model.SensorStatus> statusMap = deviceStatus.getSensorsMap();
                if (statusMap == null) {
                    continue;
                }

                for (Map.Entry<Long,Model.SensorStatus> statusEntry : statusMap.entrySet()) {
                    Long id = statusEntry.getKey();
                    ID sensorID = new ID(id);

                    _lock.readLock().lock();
                    Sensor sensor = mSensors.get(sensorID);
                    _lock.readLock().unlock();

                    if (sensor == null) {
                        L.w("Unknown sensor ID: %s", sensorID);
                        continue;
                    }

                    // readSensorStatus returns true only when the sensor changed, and only then is
                    // the device's listener path told.
                    if (sensor.readSensorStatus(statusEntry.getValue())) {
                        mDeviceManager.onSensorUpdated(device, sensor);
                    }
                }
            }
        }
    }

    /**
     * Applies a partial sensor message to the cached sensor; unknown IDs return quietly. The
     * notification uses the sensor's own device, since the broadcast identifies only the sensor.
     */
    public void processSensorUpdate(Model.SensorBroadcast broadcast) {
        _lock.readLock().lock();
        ID sensorID = new ID(broadcast.getSensor().getSensorId());
        Sensor sensor = mSensors.get(sensorID);
        _lock.readLock().unlock();

        if (sensor == null) {
            return;
        }

        boolean hasChanges = sensor.readPartial(broadcast.getSensor());
        if (hasChanges) {
            mDeviceManager.onSensorUpdated(sensor.getDevice(), sensor);
        }
    }

    /**
     * Removes a location, its devices and their sensors, rooms, zones, groups and rules from the
     * maps. Both callers hold the write lock. Deleted devices and clients are left alone. The
     * DeviceManager call comes before the try, so an exception there is not caught here, while
     * failures during the map removals are logged and stop the remaining removals.
     */
    private void deleteLocation(Location l) {
        Collection<Device> devices = l.getDevices();
        mDeviceManager.removeDevices(devices);

        try {
            for (Device d : devices) {
                Sensor[] sensors = d.getSensors();
                for (Sensor s : sensors) {
                    mSensors.remove(s.getID());
                }
                mDevices.remove(d.getID());
            }
            for (Room r : l.getRooms()) {
                mRooms.remove(r.getID());
            }
            for (Zone z : l.getZones()) {
                mZones.remove(z.getID());
            }
            for (Group g : l.getGroups()) {
                mGroups.remove(g.getID());
            }
            for (Rule r : l.getRules()) {
                mRules.remove(r.getID());
            }
            mLocations.remove(l.getID());
        } catch (Throwable e) {
            L.e(e, "error deleting location");
        }
    }

    /**
     * Two passes matter when an ID leaves one location and joins another in the same batch. If B's
     * addition were applied before A's removal, a device moving from A to B would be put and then
     * removed, and would vanish. Running every removal first leaves it present.
     */
    private void applyUpdates(Collection<LocationUpdate> locationUpdates) {
        // apply all removals before any additions
        for (LocationUpdate locationUpdate : locationUpdates) {
            mDeviceManager.removeDevices(locationUpdate.removedDevices);
            mDeviceManager.removeDeletedDevices(locationUpdate.removedDeletedDevices);
            for (Device removedDevice : locationUpdate.removedDevices) {
                mDevices.remove(removedDevice.getID());
            }
            for (Device deletedDevice : locationUpdate.removedDeletedDevices) {
                mDeletedDevices.remove(deletedDevice.getID());
            }
            for (Sensor removedSensor : locationUpdate.removedSensors) {
                mSensors.remove(removedSensor.getID());
            }
            for (Room removedRoom : locationUpdate.removedRooms) {
                mRooms.remove(removedRoom.getID());
            }
            for (Group removedGroup : locationUpdate.removedGroups) {
                mGroups.remove(removedGroup.getID());
            }
            for (Zone removedZone : locationUpdate.removedZones) {
                mZones.remove(removedZone.getID());
            }
            for (Rule removedRule : locationUpdate.removedRules) {
                mRules.remove(removedRule.getID());
            }
        }

        for (LocationUpdate locationUpdate : locationUpdates) {
            mDeviceManager.addDevices(locationUpdate.addedDevices);
            mDeviceManager.addDeletedDevices(locationUpdate.addedDeletedDevices);
            for (Device addedDevice : locationUpdate.addedDevices) {
                mDevices.put(addedDevice.getID(), addedDevice);
            }
            for (Device deletedDevice : locationUpdate.addedDeletedDevices) {
                mDeletedDevices.put(deletedDevice.getID(), deletedDevice);
            }
            for (Sensor addedSensor : locationUpdate.addedSensors) {
                mSensors.put(addedSensor.getID(), addedSensor);
            }
            for (Room addedRoom : locationUpdate.addedRooms) {
                mRooms.put(addedRoom.getID(), addedRoom);
            }
            for (Group addedGroup : locationUpdate.addedGroups) {
                mGroups.put(addedGroup.getID(), addedGroup);
            }
            for (Zone addedZone : locationUpdate.addedZones) {
                mZones.put(addedZone.getID(), addedZone);
            }
            for (Rule addedRule : locationUpdate.addedRules) {
                mRules.put(addedRule.getID(), addedRule);
            }
        }
    }

    /**
     * Asks the server for the full account config for the current account. The callback checks
     * each nesting level in turn: response present, no error, config present, account present, no
     * account error. Any failed check logs and returns, leaving cache and store unchanged. On
     * success the response is processed, which notifies listeners, and then saved.
     */
    private void refreshAccountConfig() {
        Config.AccountConfigRequest accountRequest = Config.AccountConfigRequest.newBuilder()
                .build();

        Config.ConfigRequest configRequest = Config.ConfigRequest.newBuilder()
                .setAccount(accountRequest)
                .build();

        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        requestBuilder.setConfig(configRequest);

        API.Callback callback = new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                if (response == null) {
                    L.e("config request missing response");
                    return;
                }
                if (response.hasError()) {
                    L.e(new BunnyException(response.getError()), "config request response error");
                    return;
                }
                if (!response.hasConfig()) {
                    L.e("config request missing config response");
                    return;
                }

                Config.ConfigResponse configResponse = response.getConfig();
                if (!configResponse.hasAccount()) {
                    L.e("config request missing config account response");
                    return;
                }

                Config.AccountConfigResponse accountResponse = configResponse.getAccount();
                if (accountResponse.hasError()) {
                    L.e(new BunnyException(accountResponse.getError()), "config request account response error");
                    return;
                }

                processAccountConfig(accountResponse);
                storeConfig(accountResponse);
            }

            @Override
            public void onFailure(BunnyException e) {
                L.e(e, "config request error");
            }

            @Override
            public void onCancellation() {
                L.e("config request cancelled");
            }
        };

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, callback);
    }

    /**
     * Device and sensor events need no handling here; these maps already hold the changed objects.
     */
    @Override
    public void deviceUpdated(DeviceManager deviceManager, Device device, int update) {
        // ignored
    }

    @Override
    public void sensorUpdated(DeviceManager deviceManager, Sensor sensor) {
        // ignored
    }

    @Override
    public void onBeginLogin(AccountManager accountManager, int type) {
        // ignored
    }

    /**
     * Processes the stored config first, when there is one, so listeners get data at once;
     * refreshAccountConfig then replaces it when the server answers.
     */
    @Override
    public void onLogin(AccountManager accountManager, com.veldanex.bunny.model.Model.TokenAccount account) {
        Config.AccountConfigResponse accountConfig = readStoredConfig();
        if (accountConfig != null) {
            processAccountConfig(accountConfig);
        }
        refreshAccountConfig();
    }

    @Override
    public void onLoginFailure(AccountManager accountManager, int type, BunnyException e) {
        // ignored
    }

    /**
     * Logout empties both the in-memory maps and the stored copy.
     */
    @Override
    public void onLogout(AccountManager accountManager) {
        clearConfig();
    }

    @Override
    public void onAccountUpdate(AccountManager accountManager, com.veldanex.bunny.model.Model.TokenAccount account) {
        // ignored
    }

    /**
     * Acts only on the change to connected: it fetches the account config over the socket. Unlike
     * refreshAccountConfig, every error or missing part here disconnects the socket as well as
     * logging. On success it processes and saves the config and then asks DeviceManager to sync
     * reachabilities, so that runs against the refreshed device set.
     */
    @Override
    public void onSocketChangeState(final SocketManager socketManager, int state) {
        if (state == SocketManager.SOCKET_STATE_CONNECTED) {
            L.i("Client connected");

            Api.Request.Builder builder = Api.Request.newBuilder();

            Config.AccountConfigRequest accountRequest = Config.AccountConfigRequest.newBuilder()
                    .build();

            Config.ConfigRequest configRequest = Config.ConfigRequest.newBuilder()
                    .setAccount(accountRequest)
                    .build();

            builder.setConfig(configRequest);

            PendingRequest.Callback callback = new PendingRequest.Callback() {
                @Override
                public void onSuccess(Api.Response response) {
                    if (response.hasError()) {
                        L.e(new BunnyException(response.getError()), "error fetching account config");
                        socketManager.disconnect();
                        return;
                    }

                    if (!response.hasConfig()) {
                        L.e("missing config response");
                        socketManager.disconnect();
                        return;
                    }

                    Config.ConfigResponse config = response.getConfig();
                    if (!config.hasAccount()) {
                        L.e("missing config account response");
                        socketManager.disconnect();
                        return;
                    }

                    Config.AccountConfigResponse accountResponse = config.getAccount();
                    if (accountResponse.hasError()) {
                        L.e(new BunnyException(accountResponse.getError()), "error fetching account config");
                        socketManager.disconnect();
                        return;
                    }

                    processAccountConfig(accountResponse);
                    storeConfig(accountResponse);
                    mDeviceManager.syncReachabilities();
                }

                @Override
                public void onFailure(BunnyException e) {
                    L.e(e, "error fetching account config");
                    socketManager.disconnect();
                }
            };

            socketManager.sendRequest(builder, callback, 5);
        }
    }

    // Sends the new position to locations that have an online device and a known position
    @Override
    public void onLocationChanged(LocationStateManager locationStateManager, final android.location.Location position) {
        // Targets are gathered under the read lock, and requests are sent after it is released. A
        // missing stored position or a latitude or longitude of exactly 0 counts as unknown, and a
        // null position selects no targets.
        ArrayList<Location> updateTargets = new ArrayList<>();
        _lock.readLock().lock();
        for (Location l : mLocations.values()) {
            Device onlineDevice = null;
            Collection<Device> devices = l.getDevices();
            for (Device device : devices) {
                // The first reachable device is enough; this is only a presence test for the
                // location.
                if (device.getReachability() == Device.REACHABILITY_REACHABLE) {
                    onlineDevice = device;
                    break;
                }
            }
            if (onlineDevice == null) {
                continue;
            }
            android.location.Location prevPosition = l.getPosition();
            if (position != null && prevPosition != null && prevPosition.getLatitude() != 0 && prevPosition.getLongitude() != 0) {
                updateTargets.add(l);
            }
        }
        _lock.readLock().unlock();

        if (updateTargets.size() > 0) {
            // Each target gets its own request and callback; the callbacks only log and change no
            // cached state.
            final LocationManager locationManager = LocationManager.getInstance();
            for (final Location target : updateTargets) {
                    LocationManager.Callback cb = new LocationManager.Callback() {
                        @Override
                        public void onSuccess(Location location) {
                            // position is final and captured by both callbacks; it is non-null
                            // here because null selects no targets.
                            L.d("Updated location %s to position %s", target.toString(), position.toString());
                        }

                        @Override
                        public void onFailure(BunnyException e) {
                            L.e("Failed updating location %s to position %s", target.toString(), position.toString());
                        }
                    };
                    locationManager.updateLocationPosition(target.getID(), position, cb);
                }
            }
        }

    /**
     * Permission changes do nothing here; new positions arrive only through onLocationChanged.
     */
    @Override
    public void onLocationPermissionAllowed(LocationStateManager locationStateManager) {
        // ignored
    }

    @Override
    public void onLocationPermissionDenied(LocationStateManager locationStateManager) {
        // ignored
    }
}
