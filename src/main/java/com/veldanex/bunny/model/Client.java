/*
 * Keeps a client device's name, type, identifier, model, OS and OS version taken from a protocol
 * Client message, with each getter reading under the inherited lock. The ID is set once at
 * construction. update() recopies the other fields under the write lock, and toJSON builds a React
 * Native map under the read lock.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class Client extends LockableEntity {
	
	// clientID property
	private ID mClientID;
	/**
	 * Takes the read lock even though mClientID is assigned only in the constructor.
	 */
	public ID getID(){
		this._lock.readLock().lock();
		ID result = this.mClientID;
		this._lock.readLock().unlock();
		return result;
	}
	
	// name property
	private String mName;
	public String getName() {
		this._lock.readLock().lock();
		String result = this.mName;
		this._lock.readLock().unlock();
		return result;
	}
	
	// type property
	private com.veldanex.protocol.Model.Client.Type mType;
	public com.veldanex.protocol.Model.Client.Type getType(){
		this._lock.readLock().lock();
		com.veldanex.protocol.Model.Client.Type result = this.mType;
		this._lock.readLock().unlock();
		return result;
	}
	
	// mIdentifier property
	private String mIdentifier;
	public String getIdentifier(){
		this._lock.readLock().lock();
		String result = this.mIdentifier;
		this._lock.readLock().unlock();
		return result;
	}
	
	// mDeviceModel property
	private String mDeviceModel;
	public String getModel(){
		this._lock.readLock().lock();
		String result = this.mDeviceModel;
		this._lock.readLock().unlock();
		return result;
	}
	
	// mOS property
	private com.veldanex.protocol.Model.Client.OS mOS;
	public com.veldanex.protocol.Model.Client.OS getOS(){
		this._lock.readLock().lock();
		com.veldanex.protocol.Model.Client.OS result = this.mOS;
		this._lock.readLock().unlock();
		return result;
	}
	
	// mOSVersion property
	private String mOSVersion;
	public String getOSVersion(){
		this._lock.readLock().lock();
		String result = this.mOSVersion;
		this._lock.readLock().unlock();
		return result;
	}
	
	/**
	 * The ID comes from the message once here. read() then copies the remaining fields without
	 * locking.
	 */
	Client(com.veldanex.protocol.Model.Client client){
		this.mClientID = new ID(client.getClientId());
		read(client);
	}
	
	/**
	 * Recopies the six descriptive fields under the write lock, so locked readers never see a
	 * half-applied update.
	 */
	public void update(com.veldanex.protocol.Model.Client client){
		this._lock.writeLock().lock();
		this.read(client);
		this._lock.writeLock().unlock();
	}
	
	/**
	 * The protocol names differ from the fields: deviceName fills mName, clientType fills mType
	 * and os fills mOS.
	 */
	private void read(com.veldanex.protocol.Model.Client client){
		this.mName = client.getDeviceName();
		this.mDeviceModel = client.getDeviceModel();
		this.mType = client.getClientType();
		this.mIdentifier = client.getIdentifier();
		this.mOS = client.getOs();
		this.mOSVersion = client.getOsVersion();
	}
	
	/**
	 * mType must be non-null because getNumber is called on it directly. In contrast, deviceModel,
	 * osVersion and os are written as explicit nulls when they are absent. The identifier is not
	 * part of this map.
	 */
	public WritableMap toJSON(){
		WritableMap ret = new WritableNativeMap();
		super._lock.readLock().lock();
		ret.putString("id", this.mClientID.toString());
		ret.putString("name", this.mName);
		ret.putInt("type", this.mType.getNumber());
		
		if(this.mDeviceModel != null){
			ret.putString("deviceModel", this.mDeviceModel);
		}else{
			ret.putNull("deviceModel");
		}
		
		if(this.mOSVersion != null){
			ret.putString("osVersion", this.mOSVersion);
		}else{
			ret.putNull("osVersion");
		}
		
		if(this.mOS != null){
			ret.putInt("os", this.mOS.getNumber());
		}else{
			ret.putNull("os");
		}
		
		super._lock.readLock().unlock();
		
		return ret;
	}
}
