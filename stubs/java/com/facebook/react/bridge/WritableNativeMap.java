// Stand-in for React Native's WritableNativeMap: a map for JavaScript, kept in a LinkedHashMap
// instead of native memory. It is readable too; toString() gives its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import javax.annotation.Nullable;

public class WritableNativeMap implements WritableMap {
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    LinkedHashMap<String, Object> values() {
        return mValues;
    }

    /**
     * A missing key, or one holding null, gives a NullPointerException in this stub for
     * getBoolean, getDouble and getInt; React Native throws NoSuchKeyException for a missing key
     * and UnexpectedNativeTypeException for a null value.
     */
    private Object required(String name) {
        return Objects.requireNonNull(mValues.get(name), "no value for key " + name);
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mValues.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) required(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) required(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) required(name)).intValue();
    }

    @Override
    @Nullable
    public String getString(String name) {
        return (String) mValues.get(name);
    }

    @Override
    @Nullable
    public ReadableArray getArray(String name) {
        return (ReadableArray) mValues.get(name);
    }

    @Override
    @Nullable
    public ReadableMap getMap(String name) {
        return (ReadableMap) mValues.get(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(mValues.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putNull(String key) {
        mValues.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        mValues.put(key, value);
    }

    @Override
    public void putArray(String key, @Nullable ReadableArray value) {
        mValues.put(key, value);
    }

    @Override
    public void putMap(String key, @Nullable ReadableMap value) {
        mValues.put(key, value);
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
