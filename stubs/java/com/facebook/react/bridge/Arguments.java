// Stand-in for React Native's Arguments: makes the maps and arrays passed to and from
// JavaScript. makeNativeMap/makeNativeArray let the host turn plain Java values (as Gson reads
// JSON: Map, List, String, Number, Boolean, null) into module arguments.
package com.facebook.react.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Arguments {
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .disableHtmlEscaping()
            .create();

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableNativeMap makeNativeMap(@Nullable Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects != null) {
            for (Map.Entry<String, Object> entry : objects.entrySet()) {
                map.values().put(entry.getKey(), fromJava(entry.getValue()));
            }
        }
        return map;
    }

    public static WritableNativeArray makeNativeArray(@Nullable List<?> objects) {
        WritableNativeArray array = new WritableNativeArray();
        if (objects != null) {
            for (Object value : objects) {
                array.values().add(fromJava(value));
            }
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJava(@Nullable Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof ReadableMap
                || value instanceof ReadableArray) {
            return value;
        }
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return makeNativeArray((List<?>) value);
        }
        // Java arrays and Bundle values throw here, while React Native's Arguments converts them
        // into arrays and maps; any Number is also kept as given, where React Native turns types
        // such as Long or Float into double.
        throw new IllegalArgumentException("not a JavaScript value: " + value.getClass().getName());
    }

    private static Object toJava(@Nullable Object value) {
        if (value instanceof WritableNativeMap) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((WritableNativeMap) value).values().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (value instanceof WritableNativeArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : ((WritableNativeArray) value).values()) {
                list.add(toJava(item));
            }
            return list;
        }
        return value;
    }

    static String toJson(Object value) {
        return GSON.toJson(toJava(value));
    }
}
