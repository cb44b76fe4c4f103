/*
 * Caches one outlet sensor of a Device: its fixed ID, owning device and offset, plus a name, icon,
 * rule IDs, locks and the latest counter, wattage, voltage, relay and outlet state. State arrives
 * by four paths. The constructor and update take a full DeviceSensor. readPartial and
 * readSensorStatus take only measurements, and only when the counter is strictly higher.
 * read(PowerMeasurementBroadcast) overwrites the measurements every time. Writers other than the
 * constructor hold the write half of the lock inherited from LockableEntity, getters copy one
 * field under the read half, and toJSON turns the whole state into a React Native bridge map.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.PowerMeasurementBroadcast;
import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A Sensor is an Entity belonging to a Device.
 *
 * A Sensor has not only its own ID, but also its Device. Additionally it has the Offset
 * of the Sensor within the Device.
 *
 * Sensors cache the most recently read power usage counter and factors (e.g., wattage, voltage).
 */
public class Sensor extends LockableEntity {
   private final ID mID;
   private String mName;
   private String mIcon;
   /**
    * Counter of the last accepted measurement; the constructor always leaves it non-null, because
    * read(DeviceSensor) accepts any counter while this is still null.
    */
   private Integer mCounter;
   private Float mWattage;
   /**
    * Set only from a PowerMeasurementBroadcast, so it stays 0 until one is read.
    */
   private int mRawWattage;
   private Float mVoltage;

   private final int mOffset;

   private com.veldanex.protocol.Model.OutletState mOutletState;

   private com.veldanex.protocol.Model.RelayState mPowerLevel;
   /**
    * Only the broadcast path sets this, so toJSON reports manualOverride as null until a broadcast
    * has been read.
    */
   private com.veldanex.protocol.Model.ManualOverride mOverride;
   private final Device mDevice;

   /**
    * Both lists are replaced as a whole by read(DeviceSensor) with freshly built lists and are not
    * modified in place.
    */
   private Collection <ID> mRuleIDs;
   private ArrayList <com.veldanex.protocol.Model.SensorLock> mLocks;

   /**
    * ID, device and offset are fixed here; read then fills everything else without taking the
    * lock, and since mCounter starts null the measurements are always taken from this first
    * description.
    */
   public Sensor (com.veldanex.protocol.Model.DeviceSensor sensor, Device device) {
      mID = new ID(sensor.getSensorId());
      mDevice = device;

      mOffset = sensor.getOffset();

      read(sensor);
   }

   public ID getID () {
      return mID;
   }

   public Device getDevice () {
      return mDevice;
   }

   public int getOffset () {
      return mOffset;
   }

   public String getName () {
      _lock.readLock().lock();
      String name = mName;
      _lock.readLock().unlock();
      return name;
   }

   public Integer getCounter () {
      _lock.readLock().lock();
      Integer counter = mCounter;
      _lock.readLock().unlock();
      return counter;
   }

   public Float getWattage () {
      _lock.readLock().lock();
      Float wattage = mWattage;
      _lock.readLock().unlock();
      return wattage;
   }

   public int getRawWattage () {
      _lock.readLock().lock();
      int wattage = mRawWattage;
      _lock.readLock().unlock();
      return wattage;
   }

   public Float getVoltage () {
      _lock.readLock().lock();
      Float voltage = mVoltage;
      _lock.readLock().unlock();
      return voltage;
   }

   public com.veldanex.protocol.Model.RelayState getPowerLevel () {
      _lock.readLock().lock();
      com.veldanex.protocol.Model.RelayState level = mPowerLevel;
      _lock.readLock().unlock();
      return level;
   }

   public com.veldanex.protocol.Model.OutletState getOutletState () {
      _lock.readLock().lock();
      com.veldanex.protocol.Model.OutletState outletState = mOutletState;
      _lock.readLock().unlock();
      return outletState;
   }

   /**
    * Copies the rule IDs into a new array under the read lock, so callers never iterate the list
    * that a later read swaps out.
    */
   public ID [] getRules () {
      _lock.readLock().lock();

      ID ruleIDs [] = new ID[mRuleIDs.size()];
      mRuleIDs.toArray(ruleIDs);

      _lock.readLock().unlock();

      return ruleIDs;
   }

   /**
    * Full refresh under the write lock, so readers never see a half-applied description.
    */
   public void update (com.veldanex.protocol.Model.DeviceSensor sensor) {
      _lock.writeLock().lock();
      read(sensor);
      _lock.writeLock().unlock();
   }

   /**
    * Name, icon, rules and locks are always replaced, while measurements move only on a strictly
    * higher counter: with 10 cached, an incoming 10 keeps the old wattage and an 11 replaces it.
    * Apart from the constructor, callers hold the write lock, as update does.
    */
   protected void read (com.veldanex.protocol.Model.DeviceSensor sensor) {
      mName = sensor.getName();
      mIcon = sensor.getIcon();

      if (mCounter == null || (sensor.getCounter() > mCounter)) {
         mCounter = new Integer(sensor.getCounter());
         mWattage = new Float(sensor.getInstant());
         mPowerLevel = sensor.getRelayState();
         mOutletState = sensor.getOutletState();
         mVoltage = new Float(sensor.getVoltage());
      }

      ArrayList <ID> ruleIDs = new ArrayList<ID>(sensor.getRulesCount());
      for (Long id : sensor.getRulesList()) {
         ruleIDs.add(new ID(id));
      }

      mRuleIDs = ruleIDs;

      ArrayList <com.veldanex.protocol.Model.SensorLock> locks = new ArrayList <com.veldanex.protocol.Model.SensorLock> (sensor.getLocksCount());
      for (com.veldanex.protocol.Model.SensorLock lock : sensor.getLocksList()) {
         locks.add(lock);
      }
      mLocks = locks;
   }

   /*
    * Only reads the measurement data, and only when the sensor's counter is newer than the cached one.
    */
   public boolean readPartial (com.veldanex.protocol.Model.DeviceSensor sensor) {
      // Returns true only when the counter advanced; name, icon, rules and locks stay as they
      // were.
      boolean updated = false;
      _lock.writeLock().lock();

      if (mCounter == null || (sensor.getCounter() > mCounter)) {
         mCounter = new Integer(sensor.getCounter());
         mWattage = new Float(sensor.getInstant());
         mVoltage = new Float(sensor.getVoltage());
         mPowerLevel = sensor.getRelayState();
         mOutletState = sensor.getOutletState();
         updated = true;
      }
      _lock.writeLock().unlock();

      return updated;
   }

   /**
    * Uses the same strictly-higher counter gate as readPartial, but the status message carries
    * relay and outlet state as raw numbers that are mapped back to enums.
    */
   public boolean readSensorStatus (com.veldanex.protocol.Model.SensorStatus sensor) {
      boolean updated = false;
      _lock.writeLock().lock();

      if (mCounter == null || sensor.getCounter() > mCounter) {
         mCounter = new Integer(sensor.getCounter());
         mWattage = new Float(sensor.getInstant());
         mVoltage = new Float(sensor.getVoltage());
         // forNumber gives null for a number the enum does not define; toJSON then writes
         // powerLevel or outletState as null.
         mPowerLevel = com.veldanex.protocol.Model.RelayState.forNumber(sensor.getRelayState());
         mOutletState = com.veldanex.protocol.Model.OutletState.forNumber(sensor.getOutletState());
         updated = true;
      }

      _lock.writeLock().unlock();

      return updated;
   }

   /**
    * Applies a broadcast measurement unconditionally and always returns true. The counter is taken
    * whenever it differs, lower or higher, which relies on the constructor having already set
    * mCounter.
    */
   public boolean read (PowerMeasurementBroadcast advertisement) {
      _lock.writeLock().lock();

      if (mCounter.intValue() != advertisement.counter) {
         L.d("Updating sensor %s counter from %d to %d", mID.toString(), mCounter, advertisement.counter);

         mCounter = new Integer((int) advertisement.counter);
      }

      mWattage = advertisement.instant;
      mVoltage = advertisement.voltage;
      mRawWattage = advertisement.rawInstant;

      mPowerLevel = advertisement.relayState;

      // The boolean flag maps onto one of only two ManualOverride values.
      mOverride = advertisement.override ? com.veldanex.protocol.Model.ManualOverride.ManualOverrideOverridden : com.veldanex.protocol.Model.ManualOverride.ManualOverrideNone;

      mOutletState = advertisement.outletState;

      _lock.writeLock().unlock();

      return true;
   }

   /**
    * Builds the map under the read lock, released in finally even if a put throws; absent values
    * are written as explicit nulls, so every key is always present.
    */
   public WritableMap toJSON () {
      WritableMap map = new WritableNativeMap();

      _lock.readLock().lock();
      try {
         map.putString("id", mID.toString());
         map.putString("deviceId", mDevice.getID().toString());
         map.putInt("offset", mOffset);

         if (mName != null) {
            map.putString("name", mName);
         } else {
            map.putNull("name");
         }

         if (mIcon != null) {
            map.putString("icon", mIcon);
         } else {
            map.putNull("icon");
         }

         map.putInt("counter", mCounter);
         if (mWattage != null) {
            map.putDouble("wattage", mWattage.doubleValue());
         } else {
            map.putNull("wattage");
         }

         if (mVoltage != null) {
            map.putDouble("voltage", mVoltage.doubleValue());
         } else {
            map.putNull("voltage");
         }

         if (mOverride != null) {
            map.putInt("manualOverride", mOverride.getNumber());
         } else {
            map.putNull("manualOverride");
         }

         if (mOutletState != null) {
            map.putInt("outletState", mOutletState.getNumber());
         } else {
            map.putNull("outletState");
         }

         if (mPowerLevel != null) {
            map.putInt("powerLevel", mPowerLevel.getNumber());
         } else {
            map.putNull("powerLevel");
         }

         WritableArray rules = new WritableNativeArray();
         for (ID id : mRuleIDs) {
            rules.pushString(id.toString());
         }

         // Each lock becomes a small map of its numeric type and its allowOverride flag, in the
         // order received.
         WritableArray locks = new WritableNativeArray();
         if (mLocks != null) {
            for (com.veldanex.protocol.Model.SensorLock lock : mLocks) {
               WritableMap l = new WritableNativeMap();
               l.putInt("type", lock.getTypeValue());
               l.putBoolean("allowOverride", lock.getAllowOverride());
               locks.pushMap(l);
            }
         }

         map.putArray("ruleIds", rules);
         map.putArray("locks", locks);
      } finally {
         _lock.readLock().unlock();
      }

      return map;
   }
}
