/*
 * Holds one room of a location: a fixed ID and local ID, a name and icon, keys, and ID lists of
 * devices, sensors and rules, all loaded from a protocol room message. The constructor and update
 * both go through read, which also links each listed device the location already knows back to
 * this room; partialUpdate changes only name and icon. Mutable fields are read under the shared
 * read lock, and toJSON writes the ID lists as strings.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;

public class Room
        extends LockableEntity
        implements Target
{
    private ID mID;
    private int mLocalID;
    private Location mLocation;
    private String mName;
    private String mIcon;
    private Collection<ID> mRules;
    private Collection<ID> mSensors;
    private Collection<ID> mDevices;
    private Collection<Key> mKeys;
    private Key mCommandKey;

    /**
     * The location must be stored before read runs, because read looks up devices in it.
     */
    public Room(com.veldanex.protocol.Model.Room room, Location origin)
    {
        super();
        mID = new ID(room.getRoomId());
        mLocation = origin;
        mLocalID = room.getLocalId();
        read(room);
    }

    /**
     * ID, local ID and location are assigned only in the constructor, so these getters skip the
     * lock.
     */
    public ID getID()
    {
        return mID;
    }

    /**
     * As a target, a room reports the group entity type and uses its own ID as the target ID.
     */
    public com.veldanex.protocol.Model.EntityType getEntityType()
    {
        return com.veldanex.protocol.Model.EntityType.EntityTypeGroup;
    }

    public ID getTargetID()
    {
        return mID;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public int getLocalID()
    {
        return mLocalID;
    }


    public Key getCommandKey()
    {
        _lock.readLock().lock();
        Key commandKey = mCommandKey;
        _lock.readLock().unlock();
        return commandKey;
    }

    public String getName()
    {
        _lock.readLock().lock();
        String name = mName;
        _lock.readLock().unlock();
        return name;
    }

    public String getIcon()
    {
        _lock.readLock().lock();
        String icon = mIcon;
        _lock.readLock().unlock();
        return icon;
    }

    /**
     * Returns a fresh array filled under the read lock, so callers can keep it while an update
     * replaces the list.
     */
    public ID[] getRules()
    {
        _lock.readLock().lock();
        ID[] rules = new ID[mRules.size()];
        mRules.toArray(rules);
        _lock.readLock().unlock();
        return rules;
    }

    public ID[] getDevices()
    {
        _lock.readLock().lock();
        ID[] devices = new ID[mDevices.size()];
        mDevices.toArray(devices);
        _lock.readLock().unlock();
        return devices;
    }

    public void update(com.veldanex.protocol.Model.Room room)
    {
        _lock.writeLock().lock();
        read(room);
        _lock.writeLock().unlock();
    }

    /**
     * Keys, the command key and the ID lists stay as they are; only name and icon come from the
     * message.
     */
    public void partialUpdate(com.veldanex.protocol.Model.Room room)
    {
        _lock.writeLock().lock();
        mName = room.getName();
        mIcon = room.getIcon();
        _lock.writeLock().unlock();
    }

    private void read(com.veldanex.protocol.Model.Room room)
    {
        mName = room.getName();
        mIcon = room.getIcon();
        // Every key is kept. A key of the broadcast command kind also becomes the command key, and
        // when there are several such keys the last one wins. If none is present, the earlier
        // command key stays.
        ArrayList<Key> keys = new ArrayList<>(room.getKeysCount());
        for (com.veldanex.protocol.Model.Key pbKey : room.getKeysList()) {
            Key key = new Key(pbKey);
            switch (key.getKind()) {
                case KindBroadcastCommand:
                    mCommandKey = key;
                    break;
                default:
                    break;
            }
            keys.add(key);
        }
        mKeys = keys;
        ArrayList<ID> devices = new ArrayList<>(room.getDevicesCount());
        // A device ID is recorded even when the location has no device for it; only devices that
        // are found get this room set on them.
        for (Long id : room.getDevicesList()) {
            ID deviceID = new ID(id);
            Device device = mLocation.getRawDevices().get(deviceID);
            if (device != null)
                device.setRoom(this);
            devices.add(deviceID);
        }
        mDevices = devices;
        ArrayList<ID> sensors = new ArrayList<>(room.getSensorsCount());
        for (Long id : room.getSensorsList())
            sensors.add(new ID(id));
        mSensors = sensors;
        ArrayList<ID> rules = new ArrayList<>(room.getRulesCount());
        for (Long id : room.getRulesList())
            rules.add(new ID(id));
        mRules = rules;
    }

    /**
     * Keys and the command key are left out; each ID list is pushed as strings in its stored
     * order.
     */
    public WritableMap toJSON()
    {
        _lock.readLock().lock();
        WritableMap map = new WritableNativeMap();
        map.putString("id", mID.toString());
        map.putInt("localId", mLocalID);
        map.putString("name", mName);
        map.putString("icon", mIcon);
        WritableArray sensors = new WritableNativeArray();
        for (ID id : mSensors)
            sensors.pushString(id.toString());
        map.putArray("sensorIds", sensors);
        WritableArray devices = new WritableNativeArray();
        for (ID id : mDevices)
            devices.pushString(id.toString());
        map.putArray("deviceIds", devices);
        WritableArray rules = new WritableNativeArray();
        for (ID id : mRules)
            rules.pushString(id.toString());
        map.putArray("ruleIds", rules);
        _lock.readLock().unlock();
        return map;
    }
}
