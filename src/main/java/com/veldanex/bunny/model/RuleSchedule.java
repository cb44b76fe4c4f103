/*
 * Copies one protocol schedule entry into plain fields (its type, a day value, and start and end
 * times, each with a time type and an offset) and writes them back as a map of integers for the
 * rule's JSON.
 */
package com.veldanex.bunny.model;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class RuleSchedule
{
    private com.veldanex.protocol.Model.Schedule.Type type;
    private com.veldanex.protocol.Model.Schedule.TimeType startTimeType;
    private Integer startTime;
    private Integer endTime;
    private Integer startTimeOffset;
    private com.veldanex.protocol.Model.Schedule.TimeType endTimeType;
    private Integer endTimeOffset;
    private int dayOfWeek;

    /**
     * Package-private, like toJSON, so only classes in this package, such as Rule, create and
     * serialize entries.
     */
    RuleSchedule(com.veldanex.protocol.Model.Schedule schedule)
    {
        type = schedule.getType();
        startTimeType = schedule.getStartTimeType();
        startTime = schedule.getStartTime();
        startTimeOffset = schedule.getStartTimeOffset();
        endTimeType = schedule.getEndTimeType();
        endTime = schedule.getEndTime();
        endTimeOffset = schedule.getEndTimeOffset();
        dayOfWeek = schedule.getDayOfWeek();
    }

    /**
     * Enums are written as their protocol numbers and the Integer fields are unboxed, so the map
     * holds eight integer keys.
     */
    WritableMap toJSON()
    {
        WritableNativeMap map = new WritableNativeMap();
        map.putInt("days", dayOfWeek);
        map.putInt("type", type.getNumber());
        map.putInt("startTime", startTime);
        map.putInt("startTimeType", startTimeType.getNumber());
        map.putInt("startTimeOffset", startTimeOffset);
        map.putInt("endTime", endTime);
        map.putInt("endTimeType", endTimeType.getNumber());
        map.putInt("endTimeOffset", endTimeOffset);
        return map;
    }
}
