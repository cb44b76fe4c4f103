/*
 * Holds a group's name, icon, keys and the IDs of its sensors and rules, all built from a protocol
 * Group message. The ID, local ID and location are fixed at construction. update() rebuilds
 * everything else under the write lock, and the getters and toJSON read under the read lock.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Group extends LockableEntity {
	
	private Location mLocation;
	
	// local ID property
	private int mLocalID;
	
	// ID property
	private ID mID;
	public ID getID(){
		return mID;
	}
	
	private String mName;
	
	private String mIcon;
	
	private Collection<Key> mKeys;
	
	/**
	 * Holds a key of kind KindBroadcastCommand found while reading the keys.
	 */
	private Key mCommandKey;
	
	/**
	 * Returns a new array copied under the read lock, so callers cannot change the stored ID list.
	 */
	public ID[] getRules(){
		this._lock.readLock().lock();
		ID[] ret = new ID[mRuleIDs.size()];
		mRuleIDs.toArray(ret);
		this._lock.readLock().unlock();
		return ret;
	}
	private Collection<ID> mRuleIDs;
	
	public ID[] getSensors(){
		this._lock.readLock().lock();
		ID[] ret = new ID[mSensorIDs.size()];
		mSensorIDs.toArray(ret);
		this._lock.readLock().unlock();
		return ret;
	}
	private Collection<ID> mSensorIDs;
	
	/**
	 * The group ID, local ID and location are set only here; update never changes them.
	 */
	Group(com.veldanex.protocol.Model.Group group, Location location){
		this.mID = new ID(group.getGroupId());
		this.mLocation = location;
		this.mLocalID = group.getLocalId();
		this.read(group);
	}
	
	public void update(com.veldanex.protocol.Model.Group group){
		this._lock.writeLock().lock();
		this.read(group);
		this._lock.writeLock().unlock();
	}
	
	/**
	 * New lists are built and then assigned whole, so each update replaces the previous keys,
	 * sensors and rules rather than merging with them.
	 */
	private void read(com.veldanex.protocol.Model.Group group){
		this.mName = group.getName();
		this.mIcon = group.getIcon();
		
		List<Key> keys = new ArrayList<Key>(group.getKeysCount());
		for(com.veldanex.protocol.Model.Key protoKey: group.getKeysList()){
			Key key = new Key(protoKey);
			// If several broadcast-command keys are present, the last one in the list becomes
			// mCommandKey.
			switch (key.getKind()) {
				case KindBroadcastCommand:
					mCommandKey = key;
					break;
				default:
					break;
			}
			keys.add(key);
		}
		this.mKeys = keys;
		
		List<ID> sensors = new ArrayList<ID>(group.getSensorsCount());
		for(Long sensor: group.getSensorsList()){
			ID id = new ID(sensor);
			sensors.add(id);
		}
		this.mSensorIDs = sensors;
		
		List<ID> rules = new ArrayList<ID>(group.getRulesCount());
		for(Long rule: group.getRulesList()){
			ID id = new ID(rule);
			rules.add(id);
		}
		this.mRuleIDs = rules;
	}
	
	/**
	 * Sensor and rule IDs are written as string arrays. The keys and command key are not included
	 * in the map.
	 */
	public WritableMap toJSON(){
		this._lock.readLock().lock();
		WritableMap group = new WritableNativeMap();
		group.putString("id", this.mID.toString());
		group.putInt("localId", this.mLocalID);
		group.putString("name", this.mName);
		group.putString("icon", this.mIcon);
		
		WritableArray sensors = new WritableNativeArray();
		for(ID id: this.mSensorIDs){
			sensors.pushString(id.toString());
		}
		group.putArray("sensorIds", sensors);
		
		WritableArray rules = new WritableNativeArray();
		for(ID id: this.mRuleIDs){
			rules.pushString(id.toString());
		}
		group.putArray("ruleIds", rules);
		
		this._lock.readLock().unlock();
		
		return group;
	}
}
