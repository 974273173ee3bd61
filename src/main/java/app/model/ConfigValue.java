/*
 * Wraps one definition map as a typed value and turns it back into that map with toMap. The
 * constructor and toMap are package-private, so only model classes such as BundleConfiguration,
 * FlowStep and ByteBufferCodec build these; the static getters read the raw value strictly by kind
 * and return null rather than converting.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One typed entry of a configuration or context schema. Stored as a map with the keys "type"
 * (ValueType code), "required" and "value".
 */
public class ConfigValue {
    private final ValueType valueType;
    private final boolean required;
    private final Object value;

    ConfigValue(Map<String, Object> definition) {
        Integer type = (Integer) definition.get("type");
        // A missing type leaves valueType null; a present code is resolved through
        // ValueType.fromCode.
        this.valueType = type == null ? null : ValueType.fromCode(type);
        // Only an actual Boolean true counts; a missing entry or the string "true" gives false.
        this.required = Boolean.TRUE.equals(definition.get("required"));
        this.value = definition.get("value");
    }

    Map<String, Object> toMap() {
        Map<String, Object> definition = new HashMap<>();
        // Writes null for a missing type so the map keeps the same three keys it was read from.
        definition.put("type", this.valueType == null ? null : this.valueType.code);
        definition.put("required", this.required);
        definition.put("value", this.value);
        return definition;
    }

    public ValueType getValueType() {
        return this.valueType;
    }

    public boolean isRequired() {
        return this.required;
    }

    public static Integer getInt(ConfigValue configValue) {
        // Any Number is accepted and narrowed, so a stored 2.7 gives 2; a non-number, including
        // the string "3", gives null.
        return configValue.value instanceof Number ? ((Number) configValue.value).intValue() : null;
    }

    public static Double getDouble(ConfigValue configValue) {
        return configValue.value instanceof Number ? ((Number) configValue.value).doubleValue() : null;
    }

    public static String getString(ConfigValue configValue) {
        // No conversion: a stored number gives null, not its text.
        return configValue.value instanceof String ? (String) configValue.value : null;
    }

    public static Boolean getBoolean(ConfigValue configValue) {
        return configValue.value instanceof Boolean ? (Boolean) configValue.value : null;
    }
}
