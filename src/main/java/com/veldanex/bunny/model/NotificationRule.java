/*
 * Builds a notification rule from a protocol rule message, adding to the base rule a list of
 * account IDs and a list of event thresholds. read copies the notification arguments into these
 * two lists, and toJSON appends them as "events" and "accountIds" after the base rule's fields.
 * The nested event class copies one event's kind and three optional float thresholds, and writes
 * each threshold as a number or as a JSON null.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;

public class NotificationRule
        extends Rule
{
    private ArrayList<ID> mAccountIDs;
    private ArrayList<NotificationRuleEvent> mEvents;

    /**
     * Rule's constructor already reaches this class's read, because Java dispatches to the
     * override; the explicit call here runs it once more and rebuilds both lists from the same
     * message.
     */
    NotificationRule(com.veldanex.protocol.Model.Rule rule)
    {
        super(rule);
        read(rule);
    }

    protected void read(com.veldanex.protocol.Model.Rule rule)
    {
        super.read(rule);
        com.veldanex.protocol.Model.NotificationArgs args = rule.getNotificationArgs();
        // When the message has no notification arguments, both lists keep whatever they held
        // before, which is null if this happens on the first read.
        if (args != null) {
            ArrayList<NotificationRuleEvent> events = new ArrayList<>(rule.getNotificationArgs().getEventsCount());
            for (com.veldanex.protocol.Model.NotificationEvent event : rule.getNotificationArgs().getEventsList())
                events.add(new NotificationRuleEvent(event));
            mEvents = events;
            ArrayList<ID> accountIds = new ArrayList<>(rule.getNotificationArgs().getAccountsCount());
            for (Long id : rule.getNotificationArgs().getAccountsList())
                accountIds.add(new ID(id));
            mAccountIDs = accountIds;
        }
    }

    public WritableMap toJSON()
    {
        WritableMap map = super.toJSON();
        // The base fields are written under the base class's own read lock, which is released
        // before this one is taken.
        _lock.readLock().lock();
        WritableArray args = new WritableNativeArray();
        for (NotificationRuleEvent event : mEvents)
            args.pushMap(event.toJSON());
        map.putArray("events", args);
        WritableArray accounts = new WritableNativeArray();
        for (ID id : mAccountIDs)
            accounts.pushString(id.toString());
        map.putArray("accountIds", accounts);
        _lock.readLock().unlock();
        return map;
    }

    class NotificationRuleEvent
    {
        private com.veldanex.protocol.Model.NotificationEvent.Event mEvent;
        private Float mUsageFloor;
        private Float mOnFloor;
        private Float mOffCeiling;

        NotificationRuleEvent(com.veldanex.protocol.Model.NotificationEvent event)
        {
            mEvent = event.getEvent();
            mUsageFloor = event.getUsageFloor();
            mOnFloor = event.getOnFloor();
            mOffCeiling = event.getOffCeiling();
        }

        public WritableMap toJSON()
        {
            WritableMap map = new WritableNativeMap();
            map.putInt("event", mEvent.getNumber());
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
            return map;
        }
    }
}
