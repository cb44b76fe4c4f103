/*
 * Keeps a postal address taken from a protocol message and exposes it read-only, with each field
 * read under the lock inherited from LockableEntity. The constructor sets the ID once and copies
 * the eight text fields through read(), and update() later recopies those fields under the write
 * lock. toJSON turns the current values into a React Native map under the read lock.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.veldanex.bunny.utility.JSONSerializer;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class Address extends LockableEntity implements JSONSerializer{
	
	// ID property
	private ID mID;
	/**
	 * Reads mID without the lock because only the constructor assigns it and update never changes
	 * it.
	 */
	public ID getID(){
		return mID;
	}
	public String getLine1() {
		this._lock.readLock().lock();
		String result = this.mLine1;
		this._lock.readLock().unlock();
		return result;
	}
	private String mLine1;
	public String getLine2() {
		this._lock.readLock().lock();
		String result = this.mLine2;
		this._lock.readLock().unlock();
		return result;
	}
	private String mLine2;
	public String getLine3() {
		this._lock.readLock().lock();
		String result = this.mLine3;
		this._lock.readLock().unlock();
		return result;
	}
	private String mLine3;
	public String getCity() {
		this._lock.readLock().lock();
		String result = this.mCity;
		this._lock.readLock().unlock();
		return result;
	}
	private String mCity;
	public String getCounty() {
		this._lock.readLock().lock();
		String result = this.mCounty;
		this._lock.readLock().unlock();
		return result;
	}
	private String mCounty;
	public String getState() {
		this._lock.readLock().lock();
		String result = this.mState;
		this._lock.readLock().unlock();
		return result;
	}
	private String mState;
	public String getPostcode() {
		this._lock.readLock().lock();
		String result = this.mPostcode;
		this._lock.readLock().unlock();
		return result;
	}
	private String mPostcode;
	public String getCountryCode() {
		this._lock.readLock().lock();
		String result = this.mCountryCode;
		this._lock.readLock().unlock();
		return result;
	}
	private String mCountryCode;
	
	/**
	 * Runs read() without the lock. The protocol's address ID is captured only here, so later
	 * updates cannot change which address this object represents.
	 */
	Address(com.veldanex.protocol.Model.Address address){
		mID = new ID(address.getAddressId());
		read(address);
	}
	
	/**
	 * Holding the write lock across all eight assignments means a locked reader sees either every
	 * old value or every new one, never a mix.
	 */
	public void update(com.veldanex.protocol.Model.Address address){
		this._lock.writeLock().lock();
		this.read(address);
		this._lock.writeLock().unlock();
	}
	
	private void read(com.veldanex.protocol.Model.Address address){
		mLine1 = address.getLine1();
		mLine2 = address.getLine2();
		mLine3 = address.getLine3();
		mCity = address.getCity();
		mCounty = address.getCounty();
		mState = address.getState();
		mPostcode = address.getPostcode();
		mCountryCode = address.getCountryCode();
	}
	
	/**
	 * Holds the read lock for the whole build so that every key comes from one consistent state.
	 * The ID is always written, while the text fields go through jsonWriteString.
	 */
	public WritableMap toJSON(){
		super._lock.readLock().lock();
		WritableMap ret = new WritableNativeMap();
		ret.putString("id", this.mID.toString());
		jsonWriteString("line1", this.mLine1, ret);
		jsonWriteString("line2", this.mLine2, ret);
		jsonWriteString("line3", this.mLine3, ret);
		jsonWriteString("city", this.mCity, ret);
		jsonWriteString("county", this.mCounty, ret);
		jsonWriteString("state", this.mState, ret);
		jsonWriteString("postcode", this.mPostcode, ret);
		jsonWriteString("countryCode", this.mCountryCode, ret);
		super._lock.readLock().unlock();
		return ret;
	}

}
