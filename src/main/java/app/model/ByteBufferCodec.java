/*
 * Static helpers that turn the ByteString maps and lists of synced metadata into model objects,
 * plus one helper that encodes a string key as byte buffers. Every converter treats a null input
 * as empty and returns a new collection, and map converters keep the input keys, so callers can
 * look results up by the names they received.
 */
package app.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import okio.ByteString;
import util.Serializer;

/**
 * Turns the binary parts of synced bundle and pool metadata into model objects. Each part holds
 * Serializer bytes in the form the model class reads.
 */
public final class ByteBufferCodec {

    private ByteBufferCodec() {
    }

    /**
     * The key list must not be null; an empty key gives an empty list.
     */
    public static List<ByteBuffer> toBufferList(List<String> key) {
        List<ByteBuffer> buffers = new ArrayList<>();
        for (String part : key) {
            // Each part is encoded as UTF-8 into its own buffer; ["sales", "orders"] gives two
            // buffers of 5 and 6 bytes, in list order.
            buffers.add(ByteBuffer.wrap(part.getBytes(StandardCharsets.UTF_8)));
        }
        return buffers;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ConfigValue> convertConfigs(Map<String, ByteString> configs) {
        Map<String, ConfigValue> values = new HashMap<>();
        if (configs != null) {
            for (Map.Entry<String, ByteString> entry : configs.entrySet()) {
                // Each value must deserialize to a ConfigValue definition map with "type",
                // "required" and "value".
                values.put(entry.getKey(), new ConfigValue((Map<String, Object>) Serializer.deserialize(entry.getValue().toByteArray())));
            }
        }
        return values;
    }

    public static Map<String, Listener> convertTargetListeners(String componentKey, Map<String, ByteString> listeners) {
        Map<String, Listener> values = new HashMap<>();
        if (listeners != null) {
            for (Map.Entry<String, ByteString> entry : listeners.entrySet()) {
                // The map key is used twice, as the result key and as the listener's name, while
                // componentKey is shared by every listener of the call; the bytes are stored
                // undecoded as the listener's context inputs.
                values.put(entry.getKey(), new Listener(entry.getKey(), componentKey, entry.getValue().toByteArray()));
            }
        }
        return values;
    }

    public static Map<String, TargetTrigger> convertTargetTriggers(Map<String, ByteString> triggers) {
        Map<String, TargetTrigger> values = new HashMap<>();
        if (triggers != null) {
            for (Map.Entry<String, ByteString> entry : triggers.entrySet()) {
                // The trigger bytes pass through undecoded; TargetTrigger takes its name from the
                // map key.
                values.put(entry.getKey(), new TargetTrigger(entry.getKey(), entry.getValue().toByteArray()));
            }
        }
        return values;
    }

    public static FlowBundle convertFlowBundle(ByteString flowDefinition) {
        // Null means the component has no flow, and null comes back rather than an empty
        // FlowBundle.
        return flowDefinition == null ? null : new FlowBundle(flowDefinition.toByteArray());
    }

    /**
     * Each part is a map with "poolId", "updateListener", "deleteListener", "script" and
     * "emitEvents".
     */
    @SuppressWarnings("unchecked")
    public static List<ListenerEntry> convertBusinessObjectListeners(Integer applicationId, String bundleName, String moduleName, List<ByteString> listeners) {
        List<ListenerEntry> entries = new ArrayList<>();
        if (listeners != null) {
            for (ByteString data : listeners) {
                // Each part decodes to its own map; flags go through Boolean.TRUE.equals, so a
                // missing or non-Boolean flag counts as false, while poolId and script are cast to
                // Integer and String.
                Map<String, Object> listener = (Map<String, Object>) Serializer.deserialize(data.toByteArray());
                // All entries of one call share one component key: bundle "sales" with module
                // "orders" gives "sales/orders", with an empty module just "sales".
                entries.add(new ListenerEntry(applicationId, ComponentNames.of(bundleName, moduleName), (Integer) listener.get("poolId"),
                        Boolean.TRUE.equals(listener.get("updateListener")), Boolean.TRUE.equals(listener.get("deleteListener")),
                        (String) listener.get("script"), Boolean.TRUE.equals(listener.get("emitEvents"))));
            }
        }
        return entries;
    }

    public static SortedMap<Short, NamedField> convertNamedFields(Map<Short, ByteString> namedFields) {
        // A TreeMap makes fields iterate in ascending key order whatever the input order; keys 3,
        // 1, 2 come out as 1, 2, 3.
        SortedMap<Short, NamedField> fields = new TreeMap<>();
        if (namedFields != null) {
            for (Map.Entry<Short, ByteString> entry : namedFields.entrySet()) {
                fields.put(entry.getKey(), new NamedField(entry.getValue().toByteArray()));
            }
        }
        return fields;
    }

    public static List<SecondaryIndex> convertIndexes(List<ByteString> indexes) {
        List<SecondaryIndex> values = new ArrayList<>();
        if (indexes != null) {
            for (ByteString data : indexes) {
                // Indexes keep the order in which they were received.
                values.add(new SecondaryIndex(data.toByteArray()));
            }
        }
        return values;
    }
}
