// Stand-in for React Native's WritableNativeArray: an array for JavaScript, kept in an ArrayList
// instead of native memory. It is readable too; toString() gives its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> mValues = new ArrayList<>();

    ArrayList<Object> values() {
        return mValues;
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    @Nullable
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    @Nullable
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public void pushString(@Nullable String value) {
        mValues.add(value);
    }

    @Override
    public void pushMap(@Nullable ReadableMap map) {
        mValues.add(map);
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
