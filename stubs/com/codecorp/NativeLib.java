// Stand-in for the barcode decoder SDK's native library: keeps the parameters it is given, refuses every licence, decodes nothing.
package com.codecorp;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NativeLib {
    private static final int LICENSE_KEY = 37;
    private static final int LICENSE_REFUSED = -1;
    private static final int HANDLE_CREATED = 1;
    private static final int NO_DECODE = 0;

    private static NativeLib instance;

    private final Map<Integer, Integer> params = new HashMap<>();
    private final Map<Integer, byte[]> buffers = new HashMap<>();

    public static synchronized NativeLib m() {
        if (instance == null) {
            instance = new NativeLib();
        }
        return instance;
    }

    public static NativeLib getInstance() {
        return m();
    }

    /** Resets the decoder: every parameter and buffer is forgotten. */
    public synchronized int n() {
        params.clear();
        buffers.clear();
        return 0;
    }

    public int reset() {
        return n();
    }

    public int c() {
        return 0;
    }

    public int open() {
        return c();
    }

    public int a() {
        return HANDLE_CREATED;
    }

    public int register() {
        return a();
    }

    public int d() {
        return 0;
    }

    public synchronized int j(int key, int value) {
        params.put(key, value);
        return 0;
    }

    public int l(int key, boolean value) {
        return j(key, value ? 1 : 0);
    }

    public int setIntParameter(int key, int value) {
        return j(key, value);
    }

    public int setParam(int key, int value) {
        return j(key, value);
    }

    public int CRD_Set(int handle, int key, int value) {
        return j(key, value);
    }

    /** Keeps a copy of the buffer's bytes. Licence validation (key 37) always refuses. */
    public synchronized int k(int key, ByteBuffer buffer) {
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        buffers.put(key, bytes);
        return key == LICENSE_KEY ? LICENSE_REFUSED : 0;
    }

    public int setBuffer(int key, ByteBuffer buffer) {
        return k(key, buffer);
    }

    public int setStringParameter(int key, ByteBuffer buffer) {
        return k(key, buffer);
    }

    public int CRD_Set(int handle, int key, ByteBuffer buffer) {
        return k(key, buffer);
    }

    public synchronized int e(int field, int index) {
        Integer value = params.get(field);
        return value == null ? 0 : value;
    }

    public int getParam(int field, int index) {
        return e(field, index);
    }

    public int CRD_Get(int handle, int field, int index) {
        return e(field, index);
    }

    /** Runs a decode: without a licence no symbol is ever found. */
    public int i(int codeCount) {
        return NO_DECODE;
    }

    public int b(int index) {
        return NO_DECODE;
    }

    /** Per-result fields: no result exists, so each reads 0. */
    public int g(int field, int index) {
        return 0;
    }

    public byte[] h(int field, int length, int index) {
        return new byte[Math.max(length, 0)];
    }

    /** The first length bytes of the buffer kept for field, zero-padded. */
    public synchronized byte[] f(int field, int length) {
        byte[] out = new byte[Math.max(length, 0)];
        byte[] kept = buffers.get(field);
        if (kept != null) {
            System.arraycopy(kept, 0, out, 0, Math.min(kept.length, out.length));
        }
        return out;
    }

    public int CRD_InitVerifier(int handle, int width, int height, int minWidth, int minHeight) {
        return 0;
    }

    public int CRD_FreeVerifier(int handle) {
        return 0;
    }
}
