/*
 * Extends Rule with a target relay state read from the protocol rule's FlipArgs and adds it under
 * "targetState" to the map that Rule.toJSON builds.
 */
package com.veldanex.bunny.model;

import com.facebook.react.bridge.WritableMap;

public class FlipRule extends Rule {

	private com.veldanex.protocol.Model.RelayState mTargetState;
	
	/**
	 * Only delegates to Rule; mTargetState is set solely by the read override.
	 */
	FlipRule(com.veldanex.protocol.Model.Rule rule) {
		super(rule);
	}
	
	@Override
	protected void read(com.veldanex.protocol.Model.Rule rule) {
		super.read(rule);
		
		com.veldanex.protocol.Model.FlipArgs args = rule.getFlipArgs();
		if(args != null){
			this.mTargetState = args.getState();
		}
	}
	
	@Override
	public WritableMap toJSON(){
		WritableMap ret = super.toJSON();
		
		super._lock.readLock().lock();
		
		// Unlike AutoSwitchRule, a null target state leaves the "targetState" key out instead of
		// writing null.
		if(this.mTargetState != null){
			ret.putInt("targetState", this.mTargetState.getNumber());
		}
		
		super._lock.readLock().unlock();
		
		return ret;
	}

}
