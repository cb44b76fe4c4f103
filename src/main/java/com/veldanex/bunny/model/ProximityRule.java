/*
 * Represents a proximity rule: on top of the base rule it holds a target relay state, a direction
 * and a list of client IDs, all copied from the message's proximity arguments. Each getter reads
 * one field under the shared read lock. toJSON adds direction, target state and the client IDs to
 * the base rule's map.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;

public class ProximityRule
        extends Rule
{
    private ArrayList<ID> mClientIDs;
    private com.veldanex.protocol.Model.ProximityArgs.Direction mDirection;
    private com.veldanex.protocol.Model.RelayState mTargetState;
    private Integer mOnFloor;
    private Integer mMaximumUsage;

    /**
     * Rule's constructor already runs this class's read through dynamic dispatch; the second call
     * rebuilds the fields from the same message.
     */
    public ProximityRule(com.veldanex.protocol.Model.Rule rule)
    {
        super(rule);
        read(rule);
    }

    protected void read(com.veldanex.protocol.Model.Rule rule)
    {
        super.read(rule);
        mTargetState = rule.getProximityArgs().getState();
        mDirection = rule.getProximityArgs().getDirection();
        // Sized to the client count so the list does not regrow; the IDs keep the order they have
        // in the message.
        ArrayList<ID> clientIds = new ArrayList<>(rule.getProximityArgs().getClientsCount());
        for (Long id : rule.getProximityArgs().getClientsList())
            clientIds.add(new ID(id));
        mClientIDs = clientIds;
    }

    public com.veldanex.protocol.Model.RelayState getTargetState()
    {
        _lock.readLock().lock();
        com.veldanex.protocol.Model.RelayState state = mTargetState;
        _lock.readLock().unlock();
        return state;
    }

    public com.veldanex.protocol.Model.ProximityArgs.Direction getDirection()
    {
        _lock.readLock().lock();
        com.veldanex.protocol.Model.ProximityArgs.Direction direction = mDirection;
        _lock.readLock().unlock();
        return direction;
    }

    public Integer getOnFloor()
    {
        _lock.readLock().lock();
        Integer onFloor = mOnFloor;
        _lock.readLock().unlock();
        return onFloor;
    }

    public Integer getMaximumUsage()
    {
        _lock.readLock().lock();
        Integer maximumUsage = mMaximumUsage;
        _lock.readLock().unlock();
        return maximumUsage;
    }

    public WritableMap toJSON()
    {
        WritableMap map = super.toJSON();
        _lock.readLock().lock();
        // Enums are written as their protocol numbers, so the JSON side receives integers rather
        // than names.
        map.putInt("direction", mDirection.getNumber());
        map.putInt("targetState", mTargetState.getNumber());
        WritableArray clients = new WritableNativeArray();
        for (ID id : mClientIDs)
            clients.pushString(id.toString());
        map.putArray("clientIds", clients);
        _lock.readLock().unlock();
        return map;
    }
}
