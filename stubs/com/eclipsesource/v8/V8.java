// Stand-in for J2V8's V8 runtime: scripts run in Rhino (native V8 is not available on every host here).
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class V8 extends V8Object {

    private static final ContextFactory CONTEXT_FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };

    private static final V8Object UNDEFINED = new V8Object(null, null) {
        @Override
        public boolean isUndefined() {
            return true;
        }
    };

    final ScriptableObject scope;
    int objectReferences;

    private V8(ScriptableObject scope) {
        super(null, scope);
        this.scope = scope;
    }

    /**
     * No thread ownership is checked here; a J2V8 runtime refuses calls from a thread that does
     * not hold its locker.
     */
    static Context enter() {
        return CONTEXT_FACTORY.enterContext();
    }

    public static V8 createV8Runtime() {
        Context cx = enter();
        try {
            return new V8(cx.initStandardObjects());
        } finally {
            Context.exit();
        }
    }

    public static V8Object getUndefined() {
        return UNDEFINED;
    }

    public int getObjectReferenceCount() {
        return objectReferences;
    }

    public void executeVoidScript(String script) {
        Context cx = enter();
        try {
            // Script errors surface as Rhino exceptions, not as J2V8's
            // V8ScriptCompilationException or V8ScriptExecutionException.
            cx.evaluateString(scope, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    public Object executeFunction(String name, V8Array parameters) {
        return toJava(call(name, parameters));
    }

    /** The function's string result; null when it returns null or undefined. */
    public String executeStringFunction(String name, V8Array parameters) {
        Object result = call(name, parameters);
        // Null or undefined give null here, and another type gives a script TypeError; J2V8 throws
        // V8ResultUndefined for any result that is not a string.
        if (result == null || result instanceof Undefined) {
            return null;
        }
        if (!(result instanceof CharSequence)) {
            throw ScriptRuntime.typeError(name + " did not return a string");
        }
        return result.toString();
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        call(name, parameters);
    }

    private Object call(String name, V8Array parameters) {
        Context cx = enter();
        try {
            Object function = ScriptableObject.getProperty(scope, name);
            if (!(function instanceof Function)) {
                throw ScriptRuntime.typeError(name + " is not a function");
            }
            Object[] args = new Object[parameters == null ? 0 : parameters.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = parameters.object.get(i, parameters.object);
            }
            return ((Function) function).call(cx, scope, scope, args);
        } finally {
            Context.exit();
        }
    }

    /** Releases the runtime; with reportMemoryLeaks, handles still unreleased are reported as an error. */
    public void release(boolean reportMemoryLeaks) {
        if (isReleased()) {
            return;
        }
        super.release();
        if (reportMemoryLeaks && objectReferences > 0) {
            throw new IllegalStateException(objectReferences + " Object(s) still exist in runtime");
        }
    }

    @Override
    public void release() {
        release(true);
    }

    static Object toJS(Object value) {
        if (value instanceof V8Value) {
            V8Value handle = (V8Value) value;
            return handle.isUndefined() ? Undefined.instance : ((V8Object) handle).object;
        }
        if (value == null || value instanceof Integer || value instanceof Double || value instanceof Boolean
                || value instanceof String) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported value for JavaScript: " + value.getClass().getName());
    }

    /** J2V8's conversions: integral numbers to Integer, other numbers to Double, arrays to V8Array, objects to V8Object. */
    Object toJava(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Undefined) {
            return UNDEFINED;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                return (int) number;
            }
            return number;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof NativeArray) {
            return new V8Array(this, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(this, (Scriptable) value);
        }
        throw new IllegalArgumentException("Unsupported JavaScript value: " + value.getClass().getName());
    }

    /** Handles made for the arguments, and a handle returned, are released when the call ends. */
    Object callJavaMethod(Object receiver, Method method, Object[] jsArgs) {
        List<V8Value> handles = new ArrayList<>();
        Object[] args = new Object[jsArgs.length];
        for (int i = 0; i < jsArgs.length; i++) {
            args[i] = toJava(jsArgs[i]);
            if (args[i] instanceof V8Value) {
                handles.add((V8Value) args[i]);
            }
        }
        try {
            Object result = method.invoke(receiver, args);
            if (method.getReturnType() == void.class) {
                return Undefined.instance;
            }
            Object jsResult = toJS(result);
            if (result instanceof V8Value && result != this) {
                ((V8Value) result).release();
            }
            return jsResult;
        } catch (InvocationTargetException e) {
            throw ScriptRuntime.constructError("Error", String.valueOf(e.getCause()));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw ScriptRuntime.constructError("Error", method.getName() + ": " + e.getMessage());
        } finally {
            for (V8Value handle : handles) {
                handle.release();
            }
        }
    }
}
