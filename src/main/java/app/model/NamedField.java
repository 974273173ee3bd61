/*
 * Decodes a pool's named-field definition once, at construction, and keeps the raw bytes so that
 * toBytes hands back that same array unchanged.
 */
package app.model;

import java.util.List;
import java.util.Map;

import util.Serializer;

/**
 * A field of the business objects of a pool, kept as its own column. Its bytes are a serialized
 * map: "name", "dataType" (ValueType code) and "key", the path of map keys under which the field
 * sits in a business object value.
 */
public class NamedField {
    private final byte[] data;
    private final String name;
    private final ValueType dataType;
    private final List<String> key;

    @SuppressWarnings("unchecked")
    public NamedField(byte[] data) {
        this.data = data;
        // The casts assume the map shape described above. A value of another type throws
        // ClassCastException, and a null map throws NullPointerException on get.
        Map<String, Object> field = (Map<String, Object>) Serializer.deserialize(data);
        this.name = (String) field.get("name");
        Integer type = (Integer) field.get("dataType");
        // A missing dataType entry leaves the type null instead of failing.
        this.dataType = type == null ? null : ValueType.fromCode(type);
        this.key = (List<String>) field.get("key");
    }

    public byte[] toBytes() {
        return this.data;
    }

    public String getName() {
        return this.name;
    }

    public ValueType getDataType() {
        return this.dataType;
    }

    public List<String> getKey() {
        return this.key;
    }
}
