// Stand-in for React Native's WritableNativeArray: an array for JavaScript, kept in an ArrayList
// instead of native memory. It is readable too; toString() gives its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nullable;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> mValues = new ArrayList<>();

    ArrayList<Object> values() {
        return mValues;
    }

    private Object required(int index) {
        return Objects.requireNonNull(mValues.get(index), "no value at index " + index);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean isNull(int index) {
        return mValues.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) required(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) required(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) required(index)).intValue();
    }

    @Override
    @Nullable
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    @Nullable
    public ReadableArray getArray(int index) {
        return (ReadableArray) mValues.get(index);
    }

    @Override
    @Nullable
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public void pushNull() {
        mValues.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mValues.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value) {
        mValues.add(value);
    }

    @Override
    public void pushString(@Nullable String value) {
        mValues.add(value);
    }

    @Override
    public void pushArray(@Nullable ReadableArray array) {
        mValues.add(array);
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
