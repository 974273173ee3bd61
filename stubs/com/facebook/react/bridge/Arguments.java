// Stand-in for React Native's Arguments: maps and arrays for the bridge are plain Java HashMaps and ArrayLists.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    private static final class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
        @Override
        public boolean hasKey(String name) {
            return containsKey(name);
        }

        @Override
        public int getInt(String name) {
            // A missing key throws NullPointerException here, where React Native's maps throw
            // NoSuchKeyException.
            return ((Number) get(name)).intValue();
        }

        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            // Values come back as they were put, so an int stays an Integer, while React Native's
            // native maps give every number back as a Double.
            return new HashMap<>(this);
        }

        @Override
        public void putNull(String key) {
            put(key, null);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            put(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public void putMap(String key, ReadableMap value) {
            put(key, value);
        }

        @Override
        public void putArray(String key, ReadableArray value) {
            put(key, value);
        }
    }

    private static final class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override
        public String getString(int index) {
            return (String) get(index);
        }

        @Override
        public int getInt(int index) {
            return ((Number) get(index)).intValue();
        }

        @Override
        public ArrayList<Object> toArrayList() {
            return new ArrayList<>(this);
        }

        @Override
        public void pushNull() {
            add(null);
        }

        @Override
        public void pushBoolean(boolean value) {
            add(value);
        }

        @Override
        public void pushDouble(double value) {
            add(value);
        }

        @Override
        public void pushInt(int value) {
            add(value);
        }

        @Override
        public void pushString(String value) {
            add(value);
        }

        @Override
        public void pushMap(ReadableMap map) {
            add(map);
        }

        @Override
        public void pushArray(ReadableArray array) {
            add(array);
        }
    }
}
