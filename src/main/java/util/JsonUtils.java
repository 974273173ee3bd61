/*
 * Converts between JSON text and plain Java values through one shared Gson instance, and turns
 * parsed maps and lists into React Native bridge maps and arrays. fromJson and parse read any JSON
 * into Maps, Lists, Strings, Booleans and Numbers, and the custom number strategy decides which
 * Number class each JSON number becomes. toResultValue parses only String input, and toWritable
 * walks the parsed tree recursively.
 */
package util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberStrategy;

import java.util.List;
import java.util.Map;

/**
 * JSON text to and from plain values (Map, List, String, Boolean, Number). Whole numbers come
 * back as Integer when they fit, else as Long; other numbers as Double.
 */
public final class JsonUtils {

    /**
     * Gson hands the number's source text to this strategy. "42" becomes Integer 42 and
     * "3000000000" overflows int and becomes a Long. "1.5" and "1e3" fail Long.parseLong and
     * become Double 1.5 and 1000.0.
     */
    private static final ToNumberStrategy WHOLE_NUMBERS_AS_INTEGER = in -> {
        String text = in.nextString();
        try {
            long number = Long.parseLong(text);
            // The cast to Number stops the conditional from promoting both branches to long.
            // Without it, every whole number would come back as a Long.
            return number == (int) number ? (Number) Integer.valueOf((int) number) : Long.valueOf(number);
        } catch (NumberFormatException e) {
            return Double.valueOf(text);
        }
    };

    /**
     * Built once and shared by all calls, since a Gson instance can be used from several threads.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(WHOLE_NUMBERS_AS_INTEGER).create();

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static Object fromJson(String json) {
        // Null text returns null without reaching Gson.
        return json == null ? null : GSON.fromJson(json, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T parse(String json) {
        // The cast is unchecked, so a wrong T fails only later, with ClassCastException, where the
        // caller uses the result.
        return (T) fromJson(json);
    }

    /**
     * JSON text becomes its value; anything else, and text that is not JSON, is returned as is.
     */
    public static Object toResultValue(Object jsonText) {
        // Null and non-String values pass through untouched.
        if (!(jsonText instanceof String)) {
            return jsonText;
        }
        try {
            return fromJson((String) jsonText);
        } catch (JsonParseException e) {
            return jsonText;
        }
    }

    /**
     * Maps and lists, nested ones too, become bridge maps and arrays; other values are returned
     * as they are.
     */
    public static Object toWritable(Object value) {
        if (value instanceof Map) {
            WritableMap map = Arguments.createMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so a null key turns into "null".
                String key = String.valueOf(entry.getKey());
                Object item = toWritable(entry.getValue());
                if (item == null) {
                    map.putNull(key);
                } else if (item instanceof WritableMap) {
                    map.putMap(key, (WritableMap) item);
                } else if (item instanceof WritableArray) {
                    map.putArray(key, (WritableArray) item);
                } else if (item instanceof Boolean) {
                    map.putBoolean(key, (Boolean) item);
                } else if (item instanceof Integer) {
                    map.putInt(key, (Integer) item);
                } else if (item instanceof Number) {
                    // Only Integer keeps an int. Long and Double values both go through putDouble,
                    // so a Long beyond 2^53 loses precision.
                    map.putDouble(key, ((Number) item).doubleValue());
                } else {
                    // Strings and any other objects are stored as their toString text.
                    map.putString(key, item.toString());
                }
            }
            return map;
        }
        if (value instanceof List) {
            WritableArray array = Arguments.createArray();
            for (Object element : (List<?>) value) {
                Object item = toWritable(element);
                if (item == null) {
                    array.pushNull();
                } else if (item instanceof WritableMap) {
                    array.pushMap((WritableMap) item);
                } else if (item instanceof WritableArray) {
                    array.pushArray((WritableArray) item);
                } else if (item instanceof Boolean) {
                    array.pushBoolean((Boolean) item);
                } else if (item instanceof Integer) {
                    array.pushInt((Integer) item);
                } else if (item instanceof Number) {
                    array.pushDouble(((Number) item).doubleValue());
                } else {
                    array.pushString(item.toString());
                }
            }
            return array;
        }
        // Scalars and null come back unchanged, which ends the recursion.
        return value;
    }
}
