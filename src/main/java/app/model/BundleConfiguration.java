/*
 * Holds a component's named ConfigValue entries and converts them to and from Serializer bytes.
 * The byte constructor and toBytes mirror each other through ConfigValue's map form, so toBytes
 * writes the same map shape the byte constructor reads.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

import util.Serializer;

/**
 * Named configuration values of a component. Its bytes are the serialized map of name to
 * ConfigValue definition.
 */
public class BundleConfiguration {
    private final Map<String, ConfigValue> values;

    public BundleConfiguration(Map<String, ConfigValue> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public BundleConfiguration(byte[] data) {
        // Starts empty, so bytes that deserialize to null yield a configuration with no values
        // rather than a null map.
        this.values = new HashMap<>();
        Map<String, Map<String, Object>> definitions = (Map<String, Map<String, Object>>) Serializer.deserialize(data);
        if (definitions != null) {
            for (Map.Entry<String, Map<String, Object>> entry : definitions.entrySet()) {
                this.values.put(entry.getKey(), new ConfigValue(entry.getValue()));
            }
        }
    }

    public Map<String, ConfigValue> getValues() {
        return this.values;
    }

    public byte[] toBytes() {
        // Only the map constructor can leave values null; then there is nothing to write and null
        // is returned.
        if (this.values == null) {
            return null;
        }
        HashMap<String, Map<String, Object>> definitions = new HashMap<>();
        for (Map.Entry<String, ConfigValue> entry : this.values.entrySet()) {
            definitions.put(entry.getKey(), entry.getValue().toMap());
        }
        return Serializer.serialize(definitions);
    }
}
