// Stand-in for J2V8's V8Value: a handle on a value of a script runtime, counted by the runtime until released.
package com.eclipsesource.v8;

public abstract class V8Value {
    protected final V8 v8;
    private final boolean counted;
    private boolean released;

    /** A counted handle of the runtime; the runtime itself and undefined pass null and are not counted. */
    protected V8Value(V8 v8) {
        this.v8 = v8 == null && this instanceof V8 ? (V8) this : v8;
        this.counted = v8 != null;
        if (counted) {
            v8.objectReferences++;
        }
    }

    public void release() {
        if (!released) {
            released = true;
            if (counted) {
                v8.objectReferences--;
            }
        }
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isUndefined() {
        return false;
    }

    protected void checkReleased() {
        if (released) {
            throw new IllegalStateException("Object released");
        }
    }
}
