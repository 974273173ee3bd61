/*
 * Hashes a password's UTF-8 bytes with SHA-256 and returns the 32-byte digest as lowercase hex. A
 * null password throws NullPointerException.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes passwords for storing and comparing: SHA-256, as hex.
 */
public final class Encoder {

    private Encoder() {
    }

    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and prints negative bytes as unsigned, so -1 gives "ff"
                // and the result always has 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
