/*
 * Adds to the base rule the relay state that a schedule rule targets, taken from the message's
 * schedule arguments and written to JSON as its protocol number.
 */
package com.veldanex.bunny.model;

import com.facebook.react.bridge.WritableMap;

public class ScheduleRule
        extends Rule
{
    private com.veldanex.protocol.Model.RelayState mTargetState;

    /**
     * No explicit read call is needed here, because Rule's constructor dispatches to the override
     * below, and that override sets the target state.
     */
    public ScheduleRule(com.veldanex.protocol.Model.Rule rule)
    {
        super(rule);
    }

    protected void read(com.veldanex.protocol.Model.Rule rule)
    {
        super.read(rule);
        mTargetState = rule.getScheduleArgs().getState();
    }

    public com.veldanex.protocol.Model.RelayState getTargetState()
    {
        _lock.readLock().lock();
        com.veldanex.protocol.Model.RelayState state = mTargetState;
        _lock.readLock().unlock();
        return state;
    }

    public WritableMap toJSON()
    {
        WritableMap map = super.toJSON();
        _lock.readLock().lock();
        map.putInt("targetState", mTargetState.getNumber());
        _lock.readLock().unlock();
        return map;
    }
}
