// Stand-in for J2V8's V8Object: a handle on a JavaScript object (here a Rhino object).
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.Method;

public class V8Object extends V8Value {
    protected Scriptable object;

    public V8Object(V8 v8) {
        super(v8);
        Context cx = V8.enter();
        try {
            this.object = cx.newObject(v8.scope);
        } finally {
            Context.exit();
        }
    }

    protected V8Object(V8 v8, Scriptable object) {
        super(v8);
        this.object = object;
    }

    public V8Object add(String key, V8Value value) {
        checkReleased();
        ScriptableObject.putProperty(object, key, V8.toJS(value));
        return this;
    }

    public V8Object add(String key, int value) {
        checkReleased();
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, double value) {
        checkReleased();
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, boolean value) {
        checkReleased();
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, String value) {
        checkReleased();
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object addNull(String key) {
        checkReleased();
        ScriptableObject.putProperty(object, key, null);
        return this;
    }

    /** The property converted as for Java methods: Integer, Double, Boolean, String, V8Object, V8Array, null or undefined. */
    public Object get(String key) {
        checkReleased();
        Object value = ScriptableObject.getProperty(object, key);
        return v8.toJava(value == Scriptable.NOT_FOUND ? org.mozilla.javascript.Undefined.instance : value);
    }

    public String[] getKeys() {
        checkReleased();
        Object[] ids = object.getIds();
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = String.valueOf(ids[i]);
        }
        return keys;
    }

    /**
     * Publishes the public method of the receiver with exactly these parameter types as a JS function.
     * Arguments arrive converted (integral numbers as Integer, other numbers as Double, objects as V8Object,
     * arrays as V8Array); an argument of another type or a missing one makes the call throw in JS.
     */
    public V8Object registerJavaMethod(final Object receiver, final String methodName, final String jsFunctionName,
                                       final Class<?>[] parameterTypes) {
        checkReleased();
        final Method method;
        try {
            method = receiver.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + methodName + " on " + receiver.getClass().getName(), e);
        }
        Context cx = V8.enter();
        try {
            BaseFunction function = new BaseFunction(v8.scope, ScriptableObject.getFunctionPrototype(v8.scope)) {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return v8.callJavaMethod(receiver, method, args);
                }
            };
            ScriptableObject.putProperty(object, jsFunctionName, function);
        } finally {
            Context.exit();
        }
        return this;
    }
}
