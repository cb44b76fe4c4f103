/*
 * Adds usage-limit thresholds to a Rule: read pulls them from the protocol rule's UsageLimitArgs
 * after the base fields, and toJSON appends them to the map the base class builds.
 */
package com.veldanex.bunny.model;

import com.facebook.react.bridge.WritableMap;

public class UsageLimitRule extends Rule {
	private Float mUsageFloor;
	private Float mOnFloor;
	private Float mOffCeiling;
	private Integer mMaximumUsage;
	
	UsageLimitRule(com.veldanex.protocol.Model.Rule rule) {
		super(rule);
		
		read(rule);
	}

	@Override
	protected void read(com.veldanex.protocol.Model.Rule rule) {
		super.read(rule);
		
		com.veldanex.protocol.Model.UsageLimitArgs args = rule.getUsageLimitArgs();
		// When the args are null the fields are left untouched, keeping any earlier values.
		if (args != null) {
			mUsageFloor = args.getUsageFloor();
			mOnFloor = args.getOnFloor();
			mOffCeiling = args.getOffCeiling();
			// The JSON key maximumUsage is filled from the args' maximum time value.
			mMaximumUsage = args.getMaximumTime();
		}
	}

	@Override
	public WritableMap toJSON() {
      // The base map is built first, outside this class's read lock; the lock then covers only the
      // four threshold fields, each written as an explicit null when absent.
      WritableMap map = super.toJSON();

      _lock.readLock().lock();
		
		if (mUsageFloor != null) {
			map.putDouble("usageFloor", mUsageFloor.doubleValue());
		} else {
			map.putNull("usageFloor");
		}
		
		if (mOffCeiling != null) {
			map.putDouble("offCeiling", mOffCeiling.doubleValue());
		} else {
			map.putNull("offCeiling");
		}
		
		if (mOnFloor != null) {
			map.putDouble("onFloor", mOnFloor.doubleValue());
		} else {
			map.putNull("onFloor");
		}
		
		if (mMaximumUsage != null) {
			map.putInt("maximumUsage", mMaximumUsage.intValue());
		} else {
			map.putNull("maximumUsage");
		}
		
		_lock.readLock().unlock();

		return map;
   }
}
