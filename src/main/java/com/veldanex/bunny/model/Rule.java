/*
 * Base model for automation rules built from protocol rule messages. getRule picks the concrete
 * subclass by rule type, and the constructor fixes the ID and creation date before read fills in
 * name, type, status, schedule entries and properties. Sensors, groups, rooms and zones are
 * attached afterwards through the add methods and are cleared on every read, so after update they
 * stay empty until they are added again. Getters return copies taken under the shared read lock,
 * and toJSON writes everything, with the associated objects reduced to their ID strings.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Rule
        extends LockableEntity
{
    /**
     * The creation time is fixed at construction; update changes only the updated date.
     */
    private final Date mDateCreated;
    private ID mID;
    private String mName;
    private com.veldanex.protocol.Model.RuleStatus mStatus;
    private com.veldanex.protocol.Model.Rule.Type mType;
    private Location mLocation;
    private Date mDateUpdated;
    private ArrayList<RuleSchedule> mSchedule;
    private Map<String, String> mProperties;
    private Map<ID, Sensor> mSensors;
    private Map<ID, Group> mGroups;
    private Map<ID, Room> mRooms;
    private Map<ID, Zone> mZones;

    public Rule(com.veldanex.protocol.Model.Rule rule)
    {
        super();
        mID = new ID(rule.getRuleId());

        // Protocol timestamps are in seconds, and multiplying by 1000L turns them into the
        // milliseconds Date expects: 1500 seconds becomes 1,500,000 ms. The long literal keeps the
        // product in long arithmetic.
        mDateCreated = new Date(rule.getCreatedAt() * 1000L);
        // The maps must exist before read runs, because read clears them.
        mSensors = new HashMap<>();
        mGroups = new HashMap<>();
        mRooms = new HashMap<>();
        mZones = new HashMap<>();
        read(rule);
    }

    /**
     * Throws for any type not listed here, so a new rule type needs a case before messages of that
     * type can be loaded.
     */
    public static Rule getRule(com.veldanex.protocol.Model.Rule pbRule) throws Exception
    {
        Rule rule;
        switch (pbRule.getType()) {
            case AutoSwitch:
                rule = new AutoSwitchRule(pbRule);
                break;
            case Flip:
                rule = new FlipRule(pbRule);
                break;
            case Proximity:
                rule = new ProximityRule(pbRule);
                break;
            case Schedule:
                rule = new ScheduleRule(pbRule);
                break;
            case UsageLimit:
                rule = new UsageLimitRule(pbRule);
                break;
            case SafetyOff:
                rule = new SafetyOffRule(pbRule);
                break;
            case LightsOut:
                rule = new LightsOutRule(pbRule);
                break;
            case Notification:
                rule = new NotificationRule(pbRule);
                break;
            default:
                throw new Exception("unknown rule type");
        }
        return rule;
    }

    public ID getID()
    {
        return mID;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    /**
     * Called from the constructor without the lock and from update under the write lock. Because
     * Rule's constructor calls it, a subclass override runs before that subclass's own field
     * initializers and constructor body.
     */
    protected void read(com.veldanex.protocol.Model.Rule rule)
    {
        mName = rule.getName();
        mType = rule.getType();
        mStatus = rule.getStatus();
        ArrayList<RuleSchedule> schedule = new ArrayList<>(rule.getScheduleCount());
        for (com.veldanex.protocol.Model.Schedule pbSchedule : rule.getScheduleList())
            schedule.add(new RuleSchedule(pbSchedule));
        mProperties = rule.getPropertiesMap();
        mSchedule = schedule;
        mSensors.clear();
        mGroups.clear();
        mRooms.clear();
        mZones.clear();
        mDateUpdated = new Date(rule.getUpdatedAt() * 1000L);
    }

    /**
     * The write lock is held for the whole read, so a thread under the read lock never sees a rule
     * that is only partly replaced.
     */
    public void update(com.veldanex.protocol.Model.Rule rule)
    {
        _lock.writeLock().lock();
        read(rule);
        _lock.writeLock().unlock();
    }

    /**
     * Entries are keyed by the sensor's ID, so adding the same sensor twice leaves one entry
     * holding the latest object.
     */
    public void addSensor(Sensor sensor)
    {
        _lock.writeLock().lock();
        mSensors.put(sensor.getID(), sensor);
        _lock.writeLock().unlock();
    }

    public void addGroup(Group group)
    {
        _lock.writeLock().lock();
        mGroups.put(group.getID(), group);
        _lock.writeLock().unlock();
    }

    public void addRoom(Room room)
    {
        _lock.writeLock().lock();
        mRooms.put(room.getID(), room);
        _lock.writeLock().unlock();
    }

    public void addZone(Zone zone)
    {
        _lock.writeLock().lock();
        mZones.put(zone.getID(), zone);
        _lock.writeLock().unlock();
    }

    public String getName()
    {
        _lock.readLock().lock();
        String name = mName;
        _lock.readLock().unlock();
        return name;
    }

    public com.veldanex.protocol.Model.Rule.Type getType()
    {
        _lock.readLock().lock();
        com.veldanex.protocol.Model.Rule.Type type = mType;
        _lock.readLock().unlock();
        return type;
    }

    /**
     * Returns a new list holding the same schedule objects, so the caller can iterate over it
     * while update swaps in a new list.
     */
    public ArrayList<RuleSchedule> getSchedule()
    {
        _lock.readLock().lock();
        ArrayList<RuleSchedule> schedule = new ArrayList<>(mSchedule.size());
        for (RuleSchedule item : mSchedule)
            schedule.add(item);
        _lock.readLock().unlock();
        return schedule;
    }

    /**
     * Copies the current values under the read lock; the order follows the HashMap and is not
     * stable.
     */
    public Collection<Sensor> getSensors()
    {
        _lock.readLock().lock();
        Collection<Sensor> sensors = new ArrayList<>(mSensors.values());
        _lock.readLock().unlock();
        return sensors;
    }

    public Collection<Group> getGroups()
    {
        _lock.readLock().lock();
        Collection<Group> groups = new ArrayList<>(mGroups.values());
        _lock.readLock().unlock();
        return groups;
    }

    public Collection<Room> getRooms()
    {
        _lock.readLock().lock();
        Collection<Room> rooms = new ArrayList<>(mRooms.values());
        _lock.readLock().unlock();
        return rooms;
    }

    public Collection<Zone> getZones()
    {
        _lock.readLock().lock();
        Collection<Zone> zones = new ArrayList<>(mZones.values());
        _lock.readLock().unlock();
        return zones;
    }

    /**
     * The finally block releases the read lock even if serializing a field throws.
     */
    public WritableMap toJSON()
    {
        _lock.readLock().lock();
        WritableMap map = new WritableNativeMap();
        try {
            WritableArray sensors = new WritableNativeArray();
            for (Sensor item : mSensors.values())
                sensors.pushString(item.getID().toString());
            WritableArray groups = new WritableNativeArray();
            for (Group item : mGroups.values())
                groups.pushString(item.getID().toString());
            WritableArray rooms = new WritableNativeArray();
            for (Room item : mRooms.values())
                rooms.pushString(item.getID().toString());
            WritableArray zones = new WritableNativeArray();
            for (Zone item : mZones.values())
                zones.pushString(item.getID().toString());
            WritableArray schedule = new WritableNativeArray();
            // Each schedule entry becomes a nested map through RuleSchedule.toJSON.
            for (RuleSchedule item : mSchedule)
                schedule.pushMap(item.toJSON());
            WritableMap properties = new WritableNativeMap();
            for (Map.Entry<String, String> item : mProperties.entrySet())
                properties.putString(item.getKey(), item.getValue());

            map.putString("id", mID.toString());
            // Dates go back to whole seconds by integer division, so 1,500,999 ms becomes 1500; a
            // missing date is written as 0.
            map.putDouble("createDate", (mDateCreated != null) ? mDateCreated.getTime() / 1000 : 0);
            map.putDouble("updateDate", (mDateUpdated != null) ? mDateUpdated.getTime() / 1000 : 0);
            map.putString("name", mName);
            map.putInt("type", mType.getNumber());
            map.putInt("status", mStatus.getNumber());
            map.putArray("schedule", schedule);
            map.putMap("props", properties);
            map.putArray("sensorIds", sensors);
            map.putArray("groupIds", groups);
            map.putArray("roomIds", rooms);
            map.putArray("zoneIds", zones);
        } finally {
            _lock.readLock().unlock();
        }
        return map;
    }
}
