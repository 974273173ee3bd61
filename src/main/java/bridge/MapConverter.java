/*
 * Converts a context map into a React Native WritableMap through JsonUtils, casting the result. A
 * null map passes through as null.
 */
package bridge;

import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import util.JsonUtils;

/**
 * Turns context data into a map React Native can pass to JavaScript.
 */
public class MapConverter {

    /**
     * Null gives null; nested maps and lists are converted too.
     */
    public static WritableMap toWritableMap(Map<String, Object> map) {
        return map != null ? (WritableMap) JsonUtils.toWritable(map) : null;
    }
}
