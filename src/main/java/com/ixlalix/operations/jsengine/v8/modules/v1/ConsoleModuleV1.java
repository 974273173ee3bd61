/*
 * Gives scripts a console object whose four functions forward one argument each to Android's log
 * at debug, info, warn and error level. init creates the object, adds it to the runtime's global
 * scope and binds the Java methods. release frees only the Java handle.
 */
package com.ixlalix.operations.jsengine.v8.modules.v1;

import android.util.Log;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.ixlalix.operations.jsengine.v8.V8Module;
import com.ixlalix.operations.jsengine.v8.utils.V8Utils;

/**
 * Publishes a "console" global whose log, info, warn and error write to the Android log.
 */
public class ConsoleModuleV1 implements V8Module {
    public static final String NAME = "console";
    private static final String TAG = "V8Console";
    private V8Object consoleV8Object;

    @Override
    public void init(V8 v8) {
        consoleV8Object = new V8Object(v8);
        v8.add(NAME, consoleV8Object);
        // Each registration binds the script function of that name to this instance's Java method
        // taking one Object, so console.log(x) calls log(x).
        consoleV8Object.registerJavaMethod(this, "log", "log", new Class<?>[]{Object.class});
        consoleV8Object.registerJavaMethod(this, "info", "info", new Class<?>[]{Object.class});
        consoleV8Object.registerJavaMethod(this, "warn", "warn", new Class<?>[]{Object.class});
        consoleV8Object.registerJavaMethod(this, "error", "error", new Class<?>[]{Object.class});
    }

    public void log(Object message) {
        // The argument is converted to native form before printing. An object therefore logs as a
        // map's text, such as {a=1}, and undefined logs as null.
        Log.d(TAG, String.valueOf(V8Utils.optV8Object2NativeObject(message)));
    }

    public void info(Object message) {
        Log.i(TAG, String.valueOf(V8Utils.optV8Object2NativeObject(message)));
    }

    public void warn(Object message) {
        Log.w(TAG, String.valueOf(V8Utils.optV8Object2NativeObject(message)));
    }

    public void error(Object message) {
        Log.e(TAG, String.valueOf(V8Utils.optV8Object2NativeObject(message)));
    }

    @Override
    public void release() {
        V8Utils.releaseV8Object(consoleV8Object);
    }
}
