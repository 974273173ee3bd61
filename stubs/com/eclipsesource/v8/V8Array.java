// Stand-in for J2V8's V8Array: a handle on a JavaScript array (here a Rhino array).
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class V8Array extends V8Object {

    public V8Array(V8 v8) {
        super(v8, newArray(v8));
    }

    V8Array(V8 v8, Scriptable array) {
        super(v8, array);
    }

    private static Scriptable newArray(V8 v8) {
        Context cx = V8.enter();
        try {
            return cx.newArray(v8.scope, 0);
        } finally {
            Context.exit();
        }
    }

    public int length() {
        checkReleased();
        return (int) ((NativeArray) object).getLength();
    }

    public Object get(int index) {
        checkReleased();
        Object value = object.get(index, object);
        return v8.toJava(value == Scriptable.NOT_FOUND ? org.mozilla.javascript.Undefined.instance : value);
    }

    private V8Array pushJS(Object value) {
        checkReleased();
        object.put(length(), object, value);
        return this;
    }

    public V8Array push(int value) {
        return pushJS(value);
    }

    public V8Array push(double value) {
        return pushJS(value);
    }

    public V8Array push(boolean value) {
        return pushJS(value);
    }

    public V8Array push(String value) {
        return pushJS(value);
    }

    public V8Array push(V8Value value) {
        return pushJS(V8.toJS(value));
    }

    public V8Array pushNull() {
        return pushJS(null);
    }
}
