/*
 * Passes the string's chars to BarcodeUtils.charsToByteBuffer; a null text throws
 * NullPointerException.
 */
package app.camera;

import java.nio.ByteBuffer;

/**
 * Strings handed to the native library as direct buffers.
 */
public class NativeStrings {

    public static ByteBuffer toBuffer(String text) {
        return BarcodeUtils.charsToByteBuffer(text.toCharArray());
    }
}
