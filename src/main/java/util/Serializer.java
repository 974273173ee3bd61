/*
 * Converts values to and from bytes with Java object serialization, mapping null to null in both
 * directions. It also has UTF-8 helpers for JSON payloads and text. deserializeFields restores the
 * whole value once with deserialize and then follows each requested key path through nested Maps.
 * Failures in either direction surface as IllegalArgumentException with the cause attached.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one byte format of every value the stores keep and the sync exchanges: Java serialization
 * of the value (String, Number, Boolean, arrays, Map, List...). null stays null both ways.
 * Integration payloads and results travel as UTF-8 JSON text.
 */
public final class Serializer {

    private Serializer() {
    }

    public static byte[] serialize(Object value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the stream before toByteArray runs, which flushes the stream's
        // buffered output into the byte array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // A value that is not Serializable, or that holds one that is not, fails here.
            throw new IllegalArgumentException("Cannot serialize value of " + value.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize " + data.length + " bytes", e);
        }
    }

    public static byte[] serializePayload(Object payload) {
        // Payloads are written as JSON text through JsonUtils, not with Java serialization.
        return payload == null ? null : JsonUtils.toJson(payload).getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Reads the fields of a serialized value. Each key of keyToName is a path of UTF-8 map keys
     * into the value; the result maps the field name to the value found there (null when the
     * path does not exist).
     */
    public static Map deserializeFields(byte[] value, Map<List<ByteBuffer>, String> keyToName) {
        // A null value gives a null root, so every requested field comes back null.
        Object root = deserialize(value);
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<List<ByteBuffer>, String> entry : keyToName.entrySet()) {
            Object current = root;
            for (ByteBuffer part : entry.getKey()) {
                // duplicate() decodes a view of the buffer, so the position of the caller's key
                // buffer stays unchanged and the same key can be read again.
                String key = StandardCharsets.UTF_8.decode(part.duplicate()).toString();
                // Once a step meets a non-Map or a missing key, the result stays null for the rest
                // of the path. An empty path yields the whole value.
                current = current instanceof Map ? ((Map<?, ?>) current).get(key) : null;
            }
            fields.put(entry.getValue(), current);
        }
        return fields;
    }
}
