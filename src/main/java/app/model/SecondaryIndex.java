/*
 * Decodes an index definition once, at construction; the raw bytes are not kept.
 */
package app.model;

import java.util.List;
import java.util.Map;

import util.Serializer;

/**
 * An index over named fields of a pool. Its bytes are a serialized map: "name" and "fieldIds",
 * the ids of the indexed named fields in order.
 */
public class SecondaryIndex {
    private final String name;
    private final List<Short> fieldIds;

    @SuppressWarnings("unchecked")
    public SecondaryIndex(byte[] data) {
        Map<String, Object> index = (Map<String, Object>) Serializer.deserialize(data);
        this.name = (String) index.get("name");
        // The list order fixes the column order of the created index, because
        // BoTableSql.createIndexSql walks the list in sequence.
        this.fieldIds = (List<Short>) index.get("fieldIds");
    }

    public String getName() {
        return this.name;
    }

    public List<Short> getFieldIds() {
        return this.fieldIds;
    }
}
