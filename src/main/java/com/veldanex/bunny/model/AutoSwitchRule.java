/*
 * Adds auto-switch settings (usage and on/off limits, a maximum and a target relay state) to a
 * Rule, reading them from the protocol rule's AutoSwitchArgs and appending them to the map that
 * Rule.toJSON builds.
 */
package com.veldanex.bunny.model;

import com.facebook.react.bridge.WritableMap;

public class AutoSwitchRule extends Rule {

	private Float mUsageFloor;
	
	private Float mOffCeiling;
	
	private Float mOnFloor;
	
	private Integer mMaximumUsage;

	private com.veldanex.protocol.Model.RelayState mTargetState;
	
	/**
	 * read(rule) is called again after super(rule), so the subclass fields are filled from the
	 * same message.
	 */
	AutoSwitchRule(com.veldanex.protocol.Model.Rule rule) {
		super(rule);
		read(rule);
	}
	
	@Override
	protected void read(com.veldanex.protocol.Model.Rule rule) {
		super.read(rule);
		com.veldanex.protocol.Model.AutoSwitchArgs args = rule.getAutoSwitchArgs();
		// When no AutoSwitchArgs are present, the five fields keep their earlier values, which are
		// null on a first read.
		if(args != null){
			this.mTargetState = args.getState();
			this.mUsageFloor = args.getUsageFloor();
			this.mOnFloor = args.getOnFloor();
			this.mOffCeiling = args.getOffCeiling();
			// The protocol's maximum time is stored as mMaximumUsage and written out as
			// "maximumUsage".
			this.mMaximumUsage = args.getMaximumTime();
		}
	}
	
	/**
	 * The read lock is taken only after super.toJSON returns. Every key is always present: a
	 * missing value becomes an explicit JSON null, and the floats are widened to double.
	 */
	@Override
	public WritableMap toJSON(){
		WritableMap ret = super.toJSON();
		
		super._lock.readLock().lock();
		if(this.mUsageFloor != null){
			ret.putDouble("usageFloor", this.mUsageFloor.floatValue());
		}else{
			ret.putNull("usageFloor");
		}
		if(this.mOffCeiling != null){
			ret.putDouble("offCeiling", this.mOffCeiling.floatValue());
		}else{
			ret.putNull("offCeiling");
		}
		if(this.mOnFloor != null){
			ret.putDouble("onFloor", this.mOnFloor.floatValue());
		}else{
			ret.putNull("onFloor");
		}
		if(this.mMaximumUsage != null){
			ret.putInt("maximumUsage", this.mMaximumUsage);
		}else{
			ret.putNull("maximumUsage");
		}
		if(this.mTargetState != null){
			// The relay state is sent as its protocol enum number, not its name.
			ret.putInt("targetState", this.mTargetState.getNumber());
		}else{
			ret.putNull("targetState");
		}
		super._lock.readLock().unlock();
		return ret;
	}

}
