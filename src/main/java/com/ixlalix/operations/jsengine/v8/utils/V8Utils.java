/*
 * Converts values in both directions between Java collections and J2V8 handles. Into V8,
 * nativeObject2OptV8Object, list2V8Array and map2V8Object recurse into each other and release each
 * nested handle once it is attached, so only the top-level result needs releasing. Out of V8,
 * optV8Object2NativeObject walks arrays and objects and releases every child handle it fetched.
 * deserialize2V8Object and serialize pair these conversions with Serializer.
 */
package com.ixlalix.operations.jsengine.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Serializer;

/**
 * Converts between native values (maps, lists, strings, numbers, booleans) and V8 values. Objects
 * created here belong to the caller, who releases them.
 */
public class V8Utils {

    /**
     * Null gives null.
     */
    public static V8Array list2V8Array(V8 v8, List<Object> list) {
        if (list == null) {
            return null;
        }
        V8Array array = new V8Array(v8);
        for (Object item : list) {
            Object value = nativeObject2OptV8Object(v8, item);
            if (value == null) {
                array.pushNull();
            } else if (value instanceof V8Value) {
                // Releasing after push drops only the Java handle; the array keeps its own
                // reference to the value.
                array.push((V8Value) value);
                ((V8Value) value).release();
            } else if (value instanceof Integer) {
                // Integers stay integral, but any other Number becomes a double, so Long 3 is
                // pushed as 3.0 and a long above 2^53 loses precision.
                array.push((Integer) value);
            } else if (value instanceof Number) {
                array.push(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                array.push((Boolean) value);
            } else {
                // Strings and any other type are pushed as their toString text.
                array.push(value.toString());
            }
        }
        return array;
    }

    public static V8Object map2V8Object(V8 v8, Map<String, Object> map) {
        // A null map throws NullPointerException here, unlike list2V8Array, which returns null.
        V8Object object = new V8Object(v8);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = nativeObject2OptV8Object(v8, entry.getValue());
            if (value == null) {
                object.addNull(entry.getKey());
            } else if (value instanceof V8Value) {
                object.add(entry.getKey(), (V8Value) value);
                ((V8Value) value).release();
            } else if (value instanceof Integer) {
                object.add(entry.getKey(), (Integer) value);
            } else if (value instanceof Number) {
                object.add(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                object.add(entry.getKey(), (Boolean) value);
            } else {
                object.add(entry.getKey(), value.toString());
            }
        }
        return object;
    }

    /**
     * Maps become V8 objects and lists V8 arrays; other values are returned as they are.
     */
    @SuppressWarnings("unchecked")
    public static Object nativeObject2OptV8Object(V8 v8, Object value) {
        if (value instanceof Map) {
            return map2V8Object(v8, (Map<String, Object>) value);
        } else if (value instanceof List) {
            return list2V8Array(v8, (List<Object>) value);
        }
        return value;
    }

    /**
     * V8 objects become maps and V8 arrays lists, nested values included; undefined becomes null
     * and any other value is returned as it is. The V8 value itself is not released.
     */
    public static Object optV8Object2NativeObject(Object value) {
        // Undefined is tested first because the undefined value is itself a V8Value. V8Array is
        // tested before V8Object because it is a subclass and would otherwise become a map.
        if (value instanceof V8Value && ((V8Value) value).isUndefined()) {
            return null;
        } else if (value instanceof V8Array) {
            V8Array array = (V8Array) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // get returns a new handle for a nested object, and releaseAfterConversion frees
                // that handle once its contents are copied out.
                list.add(releaseAfterConversion(array.get(i)));
            }
            return list;
        } else if (value instanceof V8Object) {
            V8Object object = (V8Object) value;
            // A HashMap keeps no key order, so the script object's property order is lost.
            Map<String, Object> map = new HashMap<>();
            for (String key : object.getKeys()) {
                map.put(key, releaseAfterConversion(object.get(key)));
            }
            return map;
        }
        return value;
    }

    private static Object releaseAfterConversion(Object value) {
        Object result = optV8Object2NativeObject(value);
        // Primitives returned by get are plain Java values, so nothing is released for them.
        if (value instanceof V8Value) {
            ((V8Value) value).release();
        }
        return result;
    }

    /**
     * A stored value, serialized or already native, as a V8 value for a script.
     */
    public static Object deserialize2V8Object(V8 v8, Object storedValue) {
        // A byte array is taken to be Serializer output. A stored map therefore comes back as a V8
        // object that the caller must release.
        Object value = storedValue instanceof byte[] ? Serializer.deserialize((byte[]) storedValue) : storedValue;
        return nativeObject2OptV8Object(v8, value);
    }

    public static byte[] serialize(Object value) {
        return Serializer.serialize(optV8Object2NativeObject(value));
    }

    /**
     * Null and already released values are skipped.
     */
    public static void releaseV8Object(V8Value value) {
        // The isReleased check makes a second release of the same handle do nothing.
        if (value != null && !value.isReleased()) {
            value.release();
        }
    }
}
