/*
 * Converts between ByteBuffer and base64 text using the standard java.util.Base64 alphabet with
 * padding.
 */
package util;

import java.nio.ByteBuffer;
import java.util.Base64;

public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(ByteBuffer data) {
        return Base64.getEncoder().encodeToString(toArray(data));
    }

    public static ByteBuffer decode(String text) {
        return ByteBuffer.wrap(Base64.getDecoder().decode(text));
    }

    private static byte[] toArray(ByteBuffer data) {
        // Reading through a duplicate leaves the caller's buffer position unchanged. Only the
        // bytes from position to limit are encoded.
        ByteBuffer source = data.duplicate();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        return bytes;
    }
}
