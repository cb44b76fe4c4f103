/*
 * Writes nullable values into a React Native WritableMap under a tag, storing an explicit null
 * instead of leaving the key out. Dates become epoch milliseconds stored as doubles, and
 * serializers become nested maps.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.utility.JSONSerializer;
import com.facebook.react.bridge.WritableMap;

import java.util.Date;

public class JSON {
    public static void writeString(String tag, String value, WritableMap map) {
        if (value != null) {
            map.putString(tag, value);
        } else {
            map.putNull(tag);
        }
    }

    public static void writeDate(String tag, Date value, WritableMap map) {
        if (value != null) {
            map.putDouble(tag, value.getTime());
        } else {
            map.putNull(tag);
        }
    }

    public static void writeMap(String tag, JSONSerializer value, WritableMap map) {
        if (value != null) {
            map.putMap(tag, value.toJSON());
        } else {
            map.putNull(tag);
        }
    }
}
