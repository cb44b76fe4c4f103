/*
 * Models one zone of a location as a Target of type EntityTypeGroup, holding its name, icon, keys,
 * member room IDs and rule IDs. The constructor fixes the ID, local ID and location, then fills
 * the rest through read. update reruns read under the write lock. Getters and toJSON take the read
 * lock and copy the collections into arrays or bridge arrays, so callers never hold the lists that
 * read replaces.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;

public class Zone extends LockableEntity implements Target {
   private final ID mID;
   private final int mLocalID;
   private final Location mLocation;
   private String mName;
   private String mIcon;
   private Collection <Key> mKeys;
   private Collection <ID> mRoomIDs;
   private Collection <ID> mRuleIDs;

   /**
    * The key of kind KindBroadcastCommand from the latest read that had one; getCommandKey returns
    * null until such a key is seen.
    */
   private Key mCommandKey;

   Zone (com.veldanex.protocol.Model.Zone entity, Location location) {
      mID = new ID(entity.getZoneId());
      mLocation = location;
      mLocalID = entity.getLocalId();
      read(entity);
   }

   public ID getID () {
      return mID;
   }

   public int getLocalID () {
      return mLocalID;
   }

   public Location getLocation () {
      return mLocation;
   }

   public com.veldanex.protocol.Model.EntityType getEntityType () {
      return com.veldanex.protocol.Model.EntityType.EntityTypeGroup;
   }

   public Key getCommandKey () {
      _lock.readLock().lock();
      Key key = mCommandKey;
      _lock.readLock().unlock();

      return key;
   }

   public ID [] getRules () {
      _lock.readLock().lock();

      ID ruleIDs [] = new ID[mRuleIDs.size()];
      mRuleIDs.toArray(ruleIDs);

      _lock.readLock().unlock();

      return ruleIDs;
   }

   public ID [] getRooms () {
      _lock.readLock().lock();

      ID roomIDs [] = new ID[mRoomIDs.size()];
      mRoomIDs.toArray(roomIDs);

      _lock.readLock().unlock();

      return roomIDs;
   }

   public void update (com.veldanex.protocol.Model.Zone entity) {
      _lock.writeLock().lock();
      read(entity);
      _lock.writeLock().unlock();
   }

   private void read (com.veldanex.protocol.Model.Zone entity) {
      mName = entity.getName();
      mIcon = entity.getIcon();

      // With several broadcast-command keys, the last one in the list wins. A later update without
      // one keeps the previous command key, since it is never cleared. Every key, command or not,
      // is also kept in mKeys.
      ArrayList <Key> keys = new ArrayList<Key>(entity.getKeysCount());
      for (com.veldanex.protocol.Model.Key key : entity.getKeysList()) {
         Key k = new Key(key);

         switch (k.getKind()) {
         case KindBroadcastCommand:
            mCommandKey = k;
            break;
         default:
         }

         keys.add(k);
      }

      mKeys = keys;

      ArrayList <ID> rooms = new ArrayList<ID>(entity.getRoomsCount());
      for (Long id : entity.getRoomsList()) {
         rooms.add(new ID(id));
      }
      mRoomIDs = rooms;

      ArrayList <ID> ruleIDs = new ArrayList<ID>(entity.getRulesCount());
      for (Long id : entity.getRulesList()) {
         ruleIDs.add(new ID(id));
      }
      mRuleIDs = ruleIDs;
   }

   /**
    * Serializes the ID, local ID, name, icon, room IDs and rule IDs; name and icon are put without
    * a null check.
    */
   public WritableMap toJSON () {
      _lock.readLock().lock();

      WritableMap map = new WritableNativeMap();

      map.putString("id", mID.toString());
      map.putInt("localId", mLocalID);

      map.putString("name", mName);
      map.putString("icon", mIcon);

      WritableArray rooms = new WritableNativeArray();

      for (ID id : mRoomIDs) {
         rooms.pushString(id.toString());
      }

      map.putArray("roomIds", rooms);

      WritableArray rules = new WritableNativeArray();

      for (ID id : mRuleIDs) {
         rules.pushString(id.toString());
      }

      map.putArray("ruleIds", rules);

      _lock.readLock().unlock();

      return map;
   }
}
