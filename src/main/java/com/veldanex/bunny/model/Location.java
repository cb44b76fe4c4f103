/*
 * Keeps one location's settings and its child collections, keyed by ID, and keeps them in step
 * with protobuf snapshots. The constructor and update both run read, which reconciles a snapshot
 * against the current maps. Existing child objects are updated in place, new ones are created, and
 * each addition and disappearance is recorded in the returned LocationUpdate. Each collection is
 * replaced by a freshly built map rather than edited. Getters take the read lock and mostly return
 * list copies. initialLocationUpdate reports the current state as all-new, and toJSON flattens
 * settings and child IDs into a bridge map.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Model.EntityType;
import com.veldanex.protocol.Model.UtilityRate;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class Location extends LockableEntity {
    private ID mID;
    private int mLocalID;
    private ID mClientID;
    private int mClientLocalID;
    private String mName;
    private String mIcon;
    private String mTimezone;
    private Date mCreatedAt;
    /**
     * Copied from each snapshot and only passed on through toJSON.
     */
    private long mConfigVersion;
    private android.location.Location mPosition;

    private Address mAddress;
    private UtilityRate mUtilityRate;
    private Collection<Key> mKeys;
    /**
     * Chosen from the snapshot's keys by kind in read; both stay at their previous value when a
     * later snapshot has no key of that kind.
     */
    private Key mCommandKey;
    private Key mAdvertisementKey;

    private HashMap<ID, Sensor> mSensors = new HashMap<>();
    private HashMap<ID, Device> mDevices = new HashMap<>();
    /**
     * Devices that the snapshot lists separately as deleted, reconciled with their own added and
     * removed lists.
     */
    private HashMap<ID, Device> mDeletedDevices = new HashMap<>();
    private HashMap<ID, Room> mRooms = new HashMap<>();
    private HashMap<ID, Zone> mZones = new HashMap<>();
    private HashMap<ID, Group> mGroups = new HashMap<>();
    private HashMap<ID, Rule> mRules = new HashMap<>();
    private HashMap<ID, LocationClient> mLocationClients = new HashMap<>();

    private ArrayList<Device> mHubs;
    private ArrayList<Device> mOutlets;
    /**
     * Index from device local ID to device, rebuilt on every read together with mDevices; when two
     * devices share a local ID, the later one in the snapshot wins.
     */
    private HashMap<Integer, Device> mDevicesByLocalID = new HashMap<>();

    /**
     * The ID is set only here and read never changes it. The caller's client map is shared and
     * gains or refreshes entries during read.
     */
    public Location(com.veldanex.protocol.Model.Location proto, HashMap<ID, Client> clients) {
        mID = new ID(proto.getLocationId());
        read(proto, clients);
    }

    public ID getID() { return mID; }
    public EntityType getTargetEntityType() { return EntityType.EntityTypeLocation; }
    public ID getTargetID() { return mID; }
    public int getLocalID() { return mLocalID; }
    public ID getClientID() { return mClientID; }
    public int getClientLocalID() { return mClientLocalID; }
    /**
     * Getters copy the reference under the read lock; the returned object is the same instance the
     * location holds.
     */
    public Date getCreatedAt() {
        _lock.readLock().lock();
        Date date = mCreatedAt;
        _lock.readLock().unlock();
        return date;
    }
    public String getName() {
        _lock.readLock().lock();
        String name = mName;
        _lock.readLock().unlock();
        return name;
    }
    public String getIcon() {
        _lock.readLock().lock();
        String icon = mIcon;
        _lock.readLock().unlock();
        return icon;
    }
    public android.location.Location getPosition() {
        _lock.readLock().lock();
        android.location.Location location = mPosition;
        _lock.readLock().unlock();
        return location;
    }

    /**
     * Returns a new list so callers can iterate without holding the lock; the entities inside are
     * the shared instances.
     */
    public Collection<Room> getRooms() {
        _lock.readLock().lock();
        ArrayList<Room> rooms = new ArrayList<>(mRooms.values());
        _lock.readLock().unlock();
        return rooms;
    }

    public Collection<Zone> getZones() {
        _lock.readLock().lock();
        ArrayList<Zone> zones = new ArrayList<>(mZones.values());
        _lock.readLock().unlock();
        return zones;
    }


    public Collection<Group> getGroups() {
        _lock.readLock().lock();
        ArrayList<Group> groups = new ArrayList<>(mGroups.values());
        _lock.readLock().unlock();
        return groups;
    }

    public Collection<Device> getDevices() {
        _lock.readLock().lock();
        ArrayList<Device> devices = new ArrayList<>(mDevices.values());
        _lock.readLock().unlock();
        return devices;
    }

    public Collection<Device> getDeletedDevices() {
        _lock.readLock().lock();
        ArrayList<Device> devices = new ArrayList<>(mDeletedDevices.values());
        _lock.readLock().unlock();
        return devices;
    }

    /**
     * Returns the map object itself. Because read swaps in a new map instead of editing the old
     * one, a caller keeps the set of devices from the snapshot in force at the time of the call,
     * while the devices themselves are still updated in place.
     */
    public HashMap<ID, Device> getRawDevices() {
        _lock.readLock().lock();
        HashMap<ID, Device> rawDevices = mDevices;
        _lock.readLock().unlock();
        return rawDevices;
    }

    public Collection<Rule> getRules() {
        _lock.readLock().lock();
        ArrayList<Rule> rules = new ArrayList<>(mRules.values());
        _lock.readLock().unlock();
        return rules;
    }

    public Collection<LocationClient> getLocationClients() {
        _lock.readLock().lock();
        ArrayList<LocationClient> locationClients = new ArrayList<>(mLocationClients.values());
        _lock.readLock().unlock();
        return locationClients;
    }

    public Location getLocation() { return this; }

    public Key getCommandKey() {
        _lock.readLock().lock();
        Key key = mCommandKey;
        _lock.readLock().unlock();
        return key;
    }

    public Key getAdvertisementKey() {
        _lock.readLock().lock();
        Key key = mAdvertisementKey;
        _lock.readLock().unlock();
        return key;
    }

    public Device getDeviceByLocalID(short id) {
        _lock.readLock().lock();
        // the map is keyed by Integer, so the lookup key must be an Integer as well
        Device d = mDevicesByLocalID.get(Integer.valueOf(id));
        _lock.readLock().unlock();
        return d;
    }

    /**
     * Lists every current device with its sensors, and every deleted device, group, room, zone,
     * rule and location client, as added, with nothing removed. A consumer starting from empty can
     * then apply it like any other update.
     */
    public LocationUpdate initialLocationUpdate() {
        LocationUpdate update = new LocationUpdate(this);
        _lock.readLock().lock();
        for (Device device : mDevices.values()) {
            update.addedDevices.add(device);

            for (Sensor sensor : device.getSensors()) {
                update.addedSensors.add(sensor);
            }
        }
        for (Device device : mDeletedDevices.values()) {
            update.addedDeletedDevices.add(device);
        }
        for (Group group : mGroups.values()) {
            update.addedGroups.add(group);
        }
        for (Room room : mRooms.values()) {
            update.addedRooms.add(room);
        }
        for (Zone zone : mZones.values()) {
            update.addedZones.add(zone);
        }
        for (Rule rule : mRules.values()) {
            update.addedRules.add(rule);
        }
        for (LocationClient lc : mLocationClients.values()) {
            update.addedLocationClients.add(lc);
        }
        _lock.readLock().unlock();
        return update;
    }

    /**
     * The finally block releases the write lock even when read throws part-way, which can leave
     * some collections replaced and others not.
     */
    public LocationUpdate update(com.veldanex.protocol.Model.Location proto, HashMap<ID, Client> clients) {
        _lock.writeLock().lock();
        try {
            return read(proto, clients);
        } finally {
            _lock.writeLock().unlock();
        }
    }

    /**
     * The order of the steps matters. Rules are reconciled first, so device sensors, rooms, groups
     * and zones can link to the new rule set. Devices come before rooms, because rooms set the
     * room on devices from the new device map. Each section builds a fresh map, lists the old
     * entries missing from it as removed, and then replaces the field.
     */
    private LocationUpdate read(com.veldanex.protocol.Model.Location proto, HashMap<ID, Client> clients) {
        LocationUpdate update = new LocationUpdate(this);

        // Scalar settings are overwritten on every read, with no presence check.
        mLocalID = proto.getLocalId();
        mClientLocalID = proto.getClientLocalId();
        mClientID = new ID(proto.getClientId());
        mName = proto.getName();

        mConfigVersion = proto.getConfigVersion();
        mIcon = proto.getIcon();
        mTimezone = proto.getTimezone();
        mUtilityRate = proto.getUtilityRate();

        // The snapshot stores seconds and this converts to milliseconds, so 5 becomes Date(5000).
        // A value of zero or less counts as unset and keeps the previous date.
        if (proto.getCreatedAt() > 0) {
            mCreatedAt = new Date(proto.getCreatedAt() * 1000);
        }

        // Unlike the creation time and the position, the address is cleared when the snapshot has
        // none.
        if (proto.hasAddress()) {
            mAddress = new Address(proto.getAddress());
        } else {
            mAddress = null;
        }

        // The position is set only when both coordinates are nonzero, so a point with exactly zero
        // latitude or longitude is treated as absent and the previous position is kept.
        if (proto.getLatitude() != 0 && proto.getLongitude() != 0) {
            mPosition = new android.location.Location("Currant");
            mPosition.setLatitude(proto.getLatitude());
            mPosition.setLongitude(proto.getLongitude());
        }

        // Every key is kept in mKeys. When several keys share a kind, the last one in the list
        // becomes the command or advertisement key, and keys of other kinds are only stored.
        ArrayList<Key> keys = new ArrayList<>(proto.getKeysCount());
        for (com.veldanex.protocol.Model.Key protoKey : proto.getKeysList()) {
            Key key = new Key(protoKey);
            switch (key.getKind()) {
                case KindAdvertisement:
                    mAdvertisementKey = key;
                    break;
                case KindBroadcastCommand:
                    mCommandKey = key;
                    break;
            }
            keys.add(key);
        }
        mKeys = keys;

        HashMap<ID, Device> devices = new HashMap<>(proto.getDevicesCount());
        HashMap<ID, Device> deletedDevices = new HashMap<>(proto.getDeletedDevicesCount());
        HashMap<ID, Rule> rules = new HashMap<>(proto.getRulesCount());
        HashMap<Integer, Device> devicesByLocalID = new HashMap<>(proto.getDevicesCount());
        // An existing Rule is updated in place so that objects already holding it keep a live
        // reference. A new rule that fails to parse is logged and skipped, so it is neither stored
        // nor reported.
        for (com.veldanex.protocol.Model.Rule protoRule : proto.getRulesList()) {
            ID ruleId = new ID(protoRule.getRuleId());
            Rule rule = mRules.get(ruleId);
            if (rule == null) {
                try {
                    rule = Rule.getRule(protoRule);
                    update.addedRules.add(rule);
                } catch (Exception e) {
                    L.e(e, "error parsing rules");
                    continue;
                }
            } else {
                rule.update(protoRule);
            }
            rules.put(ruleId, rule);
        }
        // Any previous rule whose ID is missing from the snapshot is reported as removed and
        // dropped when the map is swapped.
        for (Rule rule : mRules.values()) {
            if (!rules.containsKey(rule.getID())) {
                update.removedRules.add(rule);
            }
        }
        // Swapped before the device loop so that the sensor-to-rule lookup below resolves against
        // this snapshot's rules.
        mRules = rules;

        // Devices that are new here are built with the deleted flag false, and their sensors are
        // reported as added; existing devices keep their identity and are refreshed.
        for (com.veldanex.protocol.Model.Device protoDevice : proto.getDevicesList()) {
            ID deviceId = new ID(protoDevice.getDeviceId());
            Device d = mDevices.get(deviceId);
            if (d == null) {
                d = new Device(protoDevice, this, false);
                update.addedDevices.add(d);

                for (Sensor sensor : d.getSensors()) {
                    update.addedSensors.add(sensor);
                }
            } else {
                d.update(protoDevice);
            }
            devices.put(deviceId, d);
            devicesByLocalID.put(d.getLocalID(), d);

            // The sensors of every device, new or existing, are linked to each rule they name;
            // rule IDs that are not in the current rule map are ignored.
            for (Sensor sensor : d.getSensors()) {
                for (ID ruleId : sensor.getRules()) {
                    Rule rule = mRules.get(ruleId);
                    if (rule != null) {
                        rule.addSensor(sensor);
                    }
                }
            }
        }
        // Deleted devices are built with the deleted flag true, and their sensors are never
        // reported. A device that moves between the two lists is created anew here rather than
        // reused.
        for (com.veldanex.protocol.Model.Device protoDevice : proto.getDeletedDevicesList()) {
            ID deviceId = new ID(protoDevice.getDeviceId());
            Device d = mDeletedDevices.get(deviceId);
            if (d == null) {
                d = new Device(protoDevice, this, true);
                update.addedDeletedDevices.add(d);
            } else {
                d.update(protoDevice);
            }
            deletedDevices.put(deviceId, d);
        }
        // A device that is gone is reported together with all of its sensors, as it was before
        // this snapshot.
        for (Device d : mDevices.values()) {
            if (!devices.containsKey(d.getID())) {
                update.removedDevices.add(d);
                for (Sensor sensor : d.getSensors()) {
                    update.removedSensors.add(sensor);
                }
            }
        }
        for (Device d : mDeletedDevices.values()) {
            if (!deletedDevices.containsKey(d.getID())) {
                update.removedDeletedDevices.add(d);
            }
        }
        // The three device maps are swapped together, so the local-ID index always matches
        // mDevices.
        mDevices = devices;
        mDeletedDevices = deletedDevices;
        mDevicesByLocalID = devicesByLocalID;

        // Rooms link themselves to rules from the new rule map and set themselves as the room of
        // each listed device. Device IDs that are missing from the live device map, including
        // deleted devices, are skipped.
        HashMap<ID, Room> rooms = new HashMap<>(proto.getRoomsCount());
        for (com.veldanex.protocol.Model.Room protoRoom : proto.getRoomsList()) {
            ID roomId = new ID(protoRoom.getRoomId());
            Room room = mRooms.get(roomId);
            if (room == null) {
                room = new Room(protoRoom, this);
                update.addedRooms.add(room);
            } else {
                room.update(protoRoom);
            }
            rooms.put(roomId, room);

            for (ID id : room.getRules()) {
                Rule rule = rules.get(id);
                if (rule != null) {
                    rule.addRoom(room);
                }
            }

            for (ID id : room.getDevices()) {
                Device d = devices.get(id);
                if (d != null) {
                    d.setRoom(room);
                }
            }
        }
        for (Room room : mRooms.values()) {
            if (!rooms.containsKey(room.getID())) {
                update.removedRooms.add(room);
            }
        }
        mRooms = rooms;

        // Groups follow the same reconcile-then-swap pattern, linking each group to the rules it
        // names.
        HashMap<ID, Group> groups = new HashMap<>(proto.getGroupsCount());
        for (com.veldanex.protocol.Model.Group protoGroup : proto.getGroupsList()) {
            ID groupId = new ID(protoGroup.getGroupId());
            Group group = mGroups.get(groupId);
            if (group == null) {
                group = new Group(protoGroup, this);
                update.addedGroups.add(group);
            } else {
                group.update(protoGroup);
            }
            groups.put(groupId, group);

            for (ID id : group.getRules()) {
                Rule rule = rules.get(id);
                if (rule != null) {
                    rule.addGroup(group);
                }
            }
        }
        for (Group group : mGroups.values()) {
            if (!groups.containsKey(group.getID())) {
                update.removedGroups.add(group);
            }
        }
        mGroups = groups;

        // Zones follow the same pattern, linking each zone to the rules it names.
        HashMap<ID, Zone> zones = new HashMap<>(proto.getZonesCount());
        for (com.veldanex.protocol.Model.Zone protoZone : proto.getZonesList()) {
            ID zoneId = new ID(protoZone.getZoneId());
            Zone zone = mZones.get(zoneId);
            if (zone == null) {
                zone = new Zone(protoZone, this);
                update.addedZones.add(zone);
            } else {
                zone.update(protoZone);
            }
            zones.put(zoneId, zone);

            for (ID id : zone.getRules()) {
                Rule rule = rules.get(id);
                if (rule != null) {
                    rule.addZone(zone);
                }
            }
        }
        for (Zone zone : mZones.values()) {
            if (!zones.containsKey(zone.getID())) {
                update.removedZones.add(zone);
            }
        }
        mZones = zones;

        // Besides reconciling location clients, this inserts or refreshes each embedded Client in
        // the caller's shared map. That map only grows here, because no client is ever removed
        // from it.
        HashMap<ID, LocationClient> locationClients = new HashMap<>(proto.getClientsCount());
        for (com.veldanex.protocol.Model.LocationClient protoLocationClient : proto.getClientsList()) {
            ID locationClientId = new ID(protoLocationClient.getLocationClientId());
            LocationClient locationClient = mLocationClients.get(locationClientId);
            if (locationClient == null) {
                locationClient = new LocationClient(protoLocationClient);
                update.addedLocationClients.add(locationClient);
            } else {
                locationClient.update(protoLocationClient);
            }

            ID clientId = new ID(protoLocationClient.getClient().getClientId());
            Client client = clients.get(clientId);
            if (client == null) {
                client = new Client(protoLocationClient.getClient());
                clients.put(clientId, client);
            } else {
                client.update(protoLocationClient.getClient());
            }

            locationClients.put(locationClientId, locationClient);
        }
        // Removal is decided by location-client ID, not by the client's own ID.
        for (LocationClient locationClient : mLocationClients.values()) {
            if (!locationClients.containsKey(locationClient.locationClientId())) {
                update.removedLocationClients.add(locationClient);
            }
        }
        mLocationClients = locationClients;

        return update;
    }

    /**
     * The whole map is built under one read lock, so the IDs and settings it lists come from a
     * single snapshot.
     */
    public WritableMap toJSON() {
        _lock.readLock().lock();
        WritableMap location = new WritableNativeMap();
        location.putString("id", mID.toString());
        location.putString("name", mName);
        if (mIcon != null) {
            location.putString("icon", mIcon);
        } else {
            location.putNull("icon");
        }
        location.putString("timezone", mTimezone);
        if (mCreatedAt != null) {
            // Integer division turns milliseconds back into whole seconds before the value is
            // widened to double; 5999 ms is sent as 5.
            location.putDouble("createdAt", mCreatedAt.getTime()/1000);
        } else {
            location.putNull("createdAt");
        }
        location.putDouble("configVersion", mConfigVersion);
        if (mPosition != null) {
            location.putDouble("latitude", mPosition.getLatitude());
            location.putDouble("longitude", mPosition.getLongitude());
        } else {
            // With no position, zeros are sent, which matches read treating zero coordinates as
            // absent.
            location.putDouble("latitude", 0);
            location.putDouble("longitude", 0);
        }

        jsonWriteMap("address", mAddress, location);

        WritableArray deviceIds = new WritableNativeArray();
        for (ID id : mDevices.keySet()) {
            deviceIds.pushString(id.toString());
        }
        location.putArray("deviceIds", deviceIds);

        WritableArray roomIds = new WritableNativeArray();
        for (ID id : mRooms.keySet()) {
            roomIds.pushString(id.toString());
        }
        location.putArray("roomIds", roomIds);

        WritableArray groupIds = new WritableNativeArray();
        for (ID id : mGroups.keySet()) {
            groupIds.pushString(id.toString());
        }
        location.putArray("groupIds", groupIds);

        WritableArray zoneIds = new WritableNativeArray();
        for (ID id : mZones.keySet()) {
            zoneIds.pushString(id.toString());
        }
        location.putArray("zoneIds", zoneIds);

        WritableArray ruleIds = new WritableNativeArray();
        for (ID id : mRules.keySet()) {
            ruleIds.pushString(id.toString());
        }
        location.putArray("ruleIds", ruleIds);

        // Lists each linked client's own ID, not the location-client ID used as the map key.
        WritableArray clientIds = new WritableNativeArray();
        for (LocationClient lc : mLocationClients.values()) {
            clientIds.pushString(lc.clientId().toString());
        }
        location.putArray("clientIds", clientIds);

        // The utility rate is flattened to its ID, the utility's name and the numeric rate.
        if (mUtilityRate != null) {
            WritableMap utilityRateMap = new WritableNativeMap();
            utilityRateMap.putString("id", new ID(mUtilityRate.getUtilityRateId()).toString());
            utilityRateMap.putString("utilityName", mUtilityRate.getUtility().getName());
            utilityRateMap.putDouble("rate", mUtilityRate.getRate());
            location.putMap("utilityRate", utilityRateMap);
        } else {
            location.putNull("utilityRate");
        }
        _lock.readLock().unlock();

        return location;
    }
}
