/*
 * Extends the base rule with safety-off thresholds: a usage floor, an on floor, an off ceiling and
 * a maximum usage value. They are read from the message's safety-off arguments and added to the
 * base rule's JSON, each as a number or as a JSON null.
 */
package com.veldanex.bunny.model;

import com.facebook.react.bridge.WritableMap;

public class SafetyOffRule
        extends Rule
{
    private Float mUsageFloor;
    private Float mOnFloor;
    private Float mOffCeiling;
    private Integer mMaximumUsage;

    /**
     * Rule's constructor already dispatches to this read; the explicit call repeats it on the same
     * message.
     */
    SafetyOffRule(com.veldanex.protocol.Model.Rule rule)
    {
        super(rule);
        read(rule);
    }

    protected void read(com.veldanex.protocol.Model.Rule rule)
    {
        super.read(rule);
        com.veldanex.protocol.Model.SafetyOffArgs args = rule.getSafetyOffArgs();
        if (args != null) {
            mUsageFloor = args.getUsageFloor();
            mOnFloor = args.getOnFloor();
            mOffCeiling = args.getOffCeiling();
            // The maximum usage value is filled from the arguments' maximum time field.
            mMaximumUsage = args.getMaximumTime();
        }
    }

    public WritableMap toJSON()
    {
        WritableMap map = super.toJSON();
        _lock.readLock().lock();
        if (mUsageFloor != null)
            map.putDouble("usageFloor", mUsageFloor);
        else
            map.putNull("usageFloor");
        if (mOffCeiling != null)
            map.putDouble("offCeiling", mOffCeiling);
        else
            map.putNull("offCeiling");
        if (mOnFloor != null)
            map.putDouble("onFloor", mOnFloor);
        else
            map.putNull("onFloor");
        if (mMaximumUsage != null)
            map.putInt("maximumUsage", mMaximumUsage);
        else
            map.putNull("maximumUsage");
        _lock.readLock().unlock();
        return map;
    }
}
