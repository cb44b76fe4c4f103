/*
 * Keeps one hardware unit's identity (ID, model, revision, serial), its MAC addresses and the
 * installed and pending versions of its application and WiFi firmware, all taken from a protocol
 * Hardware message. Both the constructor and update() go through internalRead, which rebuilds
 * every field, and toJSON turns the current state into a React Native map.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Hardware fields, including the ID, are fully rebuilt by update() under the write lock; getters
 * read under the read lock.
 */
public class Hardware extends LockableEntity {
	
	/**
	 * Source-only annotation for int hardware types, paired with the constants 0 to 3 below.
	 */
	@Retention(RetentionPolicy.SOURCE)
    public @interface Type {}
	public static final int HARDWARE_TYPE_UNKNOWN = 0;
	public static final int HARDWARE_TYPE_STRINGER = 1;
	public static final int HARDWARE_TYPE_OMAR = 2;
	public static final int HARDWARE_TYPE_WALLACE = 3;
	
	public ID getID(){
		this._lock.readLock().lock();
		ID result = this.mID;
		this._lock.readLock().unlock();
		return result;
	}
	private ID mID;
	
	public com.veldanex.protocol.Model.HardwareModel getModel(){
		this._lock.readLock().lock();
		com.veldanex.protocol.Model.HardwareModel result = this.mModel;
		this._lock.readLock().unlock();
		return result;
	}
	private com.veldanex.protocol.Model.HardwareModel mModel;
	
	public String getRevision(){
		this._lock.readLock().lock();
		String result = this.mRevision;
		this._lock.readLock().unlock();
		return result;
	}
	private String mRevision;
	
	public String getSerial(){
		this._lock.readLock().lock();
		String result = this.mSerial;
		this._lock.readLock().unlock();
		return result;
	}
	private String mSerial;
	
	/**
	 * Returns the stored list itself, not a copy. After an update the field points to a new list,
	 * so a list returned earlier still holds the old MACs.
	 */
	public List<HardwareMAC> getMACs(){
		this._lock.readLock().lock();
		List<HardwareMAC> result = this.mMACs;
		this._lock.readLock().unlock();
		return result;
	}
	private List<HardwareMAC> mMACs;
	
	/**
	 * Null when the message has no application package or its installed version string was empty
	 * or failed to parse.
	 */
	public FirmwareVersion getInstalledApp(){
		this._lock.readLock().lock();
		FirmwareVersion result = this.mInstalledApp;
		this._lock.readLock().unlock();
		return result;
	}
	private FirmwareVersion mInstalledApp;
	
	public FirmwareVersion getPendingApp(){
		this._lock.readLock().lock();
		FirmwareVersion result = this.mPendingApp;
		this._lock.readLock().unlock();
		return result;
	}
	private FirmwareVersion mPendingApp;
	
	public FirmwareVersion getInstalledWiFi(){
		this._lock.readLock().lock();
		FirmwareVersion result = this.mInstalledWiFi;
		this._lock.readLock().unlock();
		return result;
	}
	private FirmwareVersion mInstalledWiFi;
	
	public FirmwareVersion getPendingWiFi(){
		this._lock.readLock().lock();
		FirmwareVersion result = this.mPendingWiFi;
		this._lock.readLock().unlock();
		return result;
	}
	private FirmwareVersion mPendingWiFi;
	
	/**
	 * Reads without the lock. Unlike the other model classes here, this constructor is public and
	 * the ID is re-read on every update.
	 */
	public Hardware(com.veldanex.protocol.Model.Hardware hardware){
		this.internalRead(hardware);
	}
	
	
	public void update(com.veldanex.protocol.Model.Hardware hardware){
		this._lock.writeLock().lock();
		this.internalRead(hardware);
		this._lock.writeLock().unlock();
	}
	
	private void internalRead(com.veldanex.protocol.Model.Hardware hardware){
		this.mID = new ID(hardware.getHardwareId());
		this.mModel = hardware.getModel();
		this.mRevision = hardware.getRevision();
		this.mSerial = hardware.getSerial();
		
		// Each protocol MACAddress is wrapped in a HardwareMAC, and the results go into a fresh
		// list so earlier returned lists are not modified.
		int macCount = hardware.getMacsCount();
		List<HardwareMAC> macs = new ArrayList<HardwareMAC>(macCount);
		for(int i=0; i<macCount; i++){
			com.veldanex.protocol.Model.MACAddress mac = hardware.getMacs(i);
			macs.add(new HardwareMAC(mac));
		}
		this.mMACs = macs;
		
		// All four versions are cleared first, so a package left out of this message yields null
		// instead of keeping a stale value.
		this.mInstalledApp = null;
		this.mPendingApp = null;
		this.mInstalledWiFi = null;
		this.mPendingWiFi = null;
		// If a package appears more than once, a later entry overwrites an earlier one, but only
		// when its version string parses.
		for(int i =0 ; i< hardware.getSoftwareCount(); i++){
			com.veldanex.protocol.Model.Software sw = hardware.getSoftware(i);
			switch (sw.getPackage()) {
				case PackageApplication:
					// Empty or unparsable version strings are skipped with a warning, so the field
					// stays null.
					if(sw.getInstalledVersion() != null && !sw.getInstalledVersion().isEmpty()){
						try{
							this.mInstalledApp = new FirmwareVersion(sw.getInstalledVersion());
						}catch(BunnyException e){
							L.w(e, "error parsing installed version");
						}
					}
					
					if(sw.getPendingVersion() != null && !sw.getPendingVersion().isEmpty()){
						try{
							this.mPendingApp = new FirmwareVersion(sw.getPendingVersion());
						}catch(BunnyException e){
							L.w(e, "error parsing pended version");
						}
					}
					break;

				// Follows the same rules as the application package, but fills the WiFi fields.
				case PackageWiFiApplication:
					if(sw.getInstalledVersion() != null && !sw.getInstalledVersion().isEmpty()){
						try{
							this.mInstalledWiFi = new FirmwareVersion(sw.getInstalledVersion());
						}catch(BunnyException e){
							L.w(e, "error parsing installed version");
						}
					}
					
					if(sw.getPendingVersion() != null && !sw.getPendingVersion().isEmpty()){
						try{
							this.mPendingWiFi = new FirmwareVersion(sw.getPendingVersion());
						}catch(BunnyException e){
							L.w(e, "error parsing pended version");
						}
					}
					break;

				// Other software packages are ignored.
				default:
					break;
			}
		}
	}
	
	/**
	 * The model is written as its enum number, and revision and serial are written as they stand.
	 * Each version is written as its semver text, for example "1.2.3", or as an explicit null when
	 * absent.
	 */
	public WritableMap toJSON(){
		WritableMap ret = new WritableNativeMap();
		super._lock.readLock().lock();
		ret.putString("id", mID.toString());
		ret.putInt("model", mModel.getNumber());
		
		ret.putString("revision", mRevision);
		ret.putString("serial", mSerial);
		WritableArray macs = new WritableNativeArray();
		// Each MAC is serialised by its own toJSON into a nested map.
		for(HardwareMAC mac: this.mMACs){
			macs.pushMap(mac.toJSON());
		}
		ret.putArray("macs", macs);
		if(mInstalledApp != null){
			ret.putString("installedApp", this.mInstalledApp.toString());
		}else{
			ret.putNull("installedApp");
		}
		
		if(mPendingApp != null){
			ret.putString("pendingApp", this.mPendingApp.toString());
		}else{
			ret.putNull("pendingApp");
		}
		
		if(mInstalledWiFi != null){
			ret.putString("installedWiFi", this.mInstalledWiFi.toString());
		}else{
			ret.putNull("installedWiFi");
		}
		
		if(mPendingWiFi != null){
			ret.putString("pendingWiFi", this.mPendingWiFi.toString());
		}else{
			ret.putNull("pendingWiFi");
		}
		
		super._lock.readLock().unlock();
		return ret;
	}
	
}
