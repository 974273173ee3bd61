/*
 * Copies a BundleConfiguration's typed values into a React Native WritableMap. Each value's type
 * picks the put method, and the value itself is read through ConfigValue's static getters.
 */
package app.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import app.model.BundleConfiguration;
import app.model.ConfigValue;

/**
 * Turns a bundle configuration into a map React Native can pass to JavaScript.
 */
public class ConfigurationConverter {

    /**
     * Null gives null. Values of an unlisted type or without a value are left out.
     */
    public static WritableMap toWritableMap(BundleConfiguration configuration) {
        if (configuration == null || configuration.getValues() == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, ConfigValue> entry : configuration.getValues().entrySet()) {
            ConfigValue value = entry.getValue();
            // Every entry must have a non-null ConfigValue with a non-null value type, because a
            // switch on a null enum throws NullPointerException.
            switch (value.getValueType()) {
                case INT:
                    // Each getter is called twice, once for the null check and once for the put. A
                    // null result means the key is simply absent from the map, not present with a
                    // null value.
                    if (ConfigValue.getInt(value) != null) map.putInt(entry.getKey(), ConfigValue.getInt(value));
                    break;
                case FLOAT:
                    if (ConfigValue.getDouble(value) != null) map.putDouble(entry.getKey(), ConfigValue.getDouble(value));
                    break;
                case STRING:
                    if (ConfigValue.getString(value) != null) map.putString(entry.getKey(), ConfigValue.getString(value));
                    break;
                case BOOLEAN:
                    if (ConfigValue.getBoolean(value) != null) map.putBoolean(entry.getKey(), ConfigValue.getBoolean(value));
                    break;
                default:
                    break;
            }
        }
        return map;
    }
}
