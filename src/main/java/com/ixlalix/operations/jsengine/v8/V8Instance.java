/*
 * Owns one J2V8 runtime and runs scripts in it. The full constructor can register the DataManager,
 * console and image-utility modules and then load two bundled raw scripts; initServiceBundle can
 * load service bundles after that. Each execute method runs a script, calls a named global
 * function and turns V8 runtime errors into ScriptExecutionException. release must be the last
 * call, because it frees the modules and then the runtime.
 */
package com.ixlalix.operations.jsengine.v8;

import android.content.Context;

import app.cloud.CloudManager;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.ixlalix.operations.jsengine.ScriptExecutionException;
import com.ixlalix.operations.jsengine.ScriptInitializationException;
import com.ixlalix.operations.jsengine.v8.modules.v1.ConsoleModuleV1;
import com.ixlalix.operations.jsengine.v8.modules.v1.DataManagerModuleV1;
import com.ixlalix.operations.jsengine.v8.modules.v1.ImageUtilsModuleV1;
import com.ixlalix.operations.jsengine.v8.utils.V8Utils;
import com.ixlalix.operations.wba.R;

import app.db.StoreException;

import java.io.File;
import java.util.List;

import model.ServiceBundle;

import util.FileUtils;
import util.StringUtils;

public class V8Instance {
    private static final String TAG = V8Instance.class.getSimpleName();
    private final DataManagerModuleV1 dataManagerModuleV1;
    private final ConsoleModuleV1 consoleModuleV1;
    private final ImageUtilsModuleV1 imageUtilsModuleV1;
    private final V8 v8;

    /**
     * Passes null for all three scope values. With modules enabled, DataManagerModuleV1 then takes
     * the current application, bundle and module from CloudManager.
     */
    public V8Instance(final boolean isV8ModuleInit) {
        this(isV8ModuleInit, null, null, null);
    }

    public V8Instance(boolean isV8ModuleInit, final Integer applicationId, final String bundlename, final String modulename) {
        final long start = System.currentTimeMillis();
        this.v8 = V8.createV8Runtime();

        // When false, only a bare runtime exists: the module fields stay null and neither bundled
        // script is loaded.
        if (isV8ModuleInit) {
            this.dataManagerModuleV1 = new DataManagerModuleV1(applicationId, bundlename, modulename);
            dataManagerModuleV1.init(v8);

            this.consoleModuleV1 = new ConsoleModuleV1();
            consoleModuleV1.init(v8);

            this.imageUtilsModuleV1 = new ImageUtilsModuleV1();
            imageUtilsModuleV1.init(v8);

            // The modules are registered before these scripts run, so code that runs while they
            // load can already reach the module globals.
            initBoQueryUtils(CloudManager.getInstance().getContext());
            initStringify(CloudManager.getInstance().getContext());

            new StringBuilder().append("V8 Init time: ").append(System.currentTimeMillis() - start).append(" ms.");
        } else {
            this.dataManagerModuleV1 = null;
            this.consoleModuleV1 = null;
            this.imageUtilsModuleV1 = null;
        }
    }

    /**
     * Executes registered function of this {@link V8Instance V8Instance}.
     *
     * @param functionName to execute
     * @param parameters   of the function
     * @return the result or null
     */
    public Object executeFunction(String functionName, List<Object> parameters) {
        // The argument array is released right after the call. The result is converted to a native
        // value before its V8 handle is released, and non-object results such as primitives take
        // no release.
        final V8Array parameterArray = V8Utils.list2V8Array(v8, parameters);
        final Object result = v8.executeFunction(functionName, parameterArray);
        V8Utils.releaseV8Object(parameterArray);
        final Object nativeResult = V8Utils.optV8Object2NativeObject(result);
        if (result != null && result instanceof V8Object) {
            V8Utils.releaseV8Object((V8Object) result);
        }

        return nativeResult;
    }

    /**
     * Runs code, then calls the global function functionName with no arguments and returns its
     * string. Null or empty code skips both steps and returns null. A V8 RuntimeException is
     * rethrown as ScriptExecutionException carrying only its message.
     */
    public String executeStringFunction(String code, String functionName)
            throws ScriptExecutionException {
        if (v8 != null) {

            if (!StringUtils.isEmpty(code)) {
                try {
                    v8.executeVoidScript(code);
                    return v8.executeStringFunction(functionName, null);
                } catch (RuntimeException e) {
                    throw new ScriptExecutionException(e.getMessage());
                }
            }
        } else {
            throw new ScriptExecutionException("Cannot call function v8 instance not initialized correctly-");
        }

        return null;
    }

    /**
     * Follows the same flow as executeStringFunction but returns no value.
     */
    public void executeVoidFunction(String code, String functionName)
            throws ScriptExecutionException {
        if (v8 != null) {

            if (!StringUtils.isEmpty(code)) {
                try {
                    v8.executeVoidScript(code);
                    v8.executeVoidFunction(
                            functionName
                            , null);
                } catch (RuntimeException e) {
                    throw new ScriptExecutionException(e.getMessage());
                }
            }
        } else {
            throw new ScriptExecutionException("Cannot call function v8 instance not initialized correctly-");
        }

    }

    /**
     * Here the parameter array is built only after code has run. The finally releases it whether
     * the call succeeds or throws.
     */
    public void executeVoidFunction(String code, String functionName, List<Object> parameters) throws ScriptExecutionException {
        if (v8 != null) {

            if (!StringUtils.isEmpty(code)) {
                V8Array parameterArray = null;
                try {
                    v8.executeVoidScript(code);
                    parameterArray = V8Utils.list2V8Array(v8, parameters);
                    v8.executeVoidFunction(
                            functionName
                            , parameterArray);
                } catch (RuntimeException e) {
                    throw new ScriptExecutionException(e.getMessage());
                } finally {
                    V8Utils.releaseV8Object(parameterArray);
                }
            }
        } else {
            throw new ScriptExecutionException("Cannot call function v8 instance not initialized correctly-");
        }

    }

    public void initBoQueryUtils(final Context context) {
        // An empty resource is skipped; otherwise the script runs at once in this runtime.
        final String scriptCode = FileUtils.readRawResource(context, R.raw.bo_query_utils);
        if (!StringUtils.isEmpty(scriptCode)) {
            v8.executeVoidScript(scriptCode);
        }
    }

    /**
     * Looks up each bundle's file by application id, bundle name and module name and executes it
     * in list order, so later bundles can use what earlier ones defined. A null list does nothing.
     * A StoreException stops the loop and is rethrown with its message, and the bundles that
     * already ran stay in the runtime. V8 errors pass through unwrapped.
     */
    public void initServiceBundle(List<ServiceBundle> serviceBundles) throws ScriptInitializationException {
        if (serviceBundles != null) {
            for (ServiceBundle serviceBundle : serviceBundles) {

                final File serviceFile;
                try {
                    serviceFile = CloudManager.getInstance().getCloudSettings().getBundleFileStore().getFileAt(
                            serviceBundle.getApplicationId(),
                            serviceBundle.getBundleName(),
                            serviceBundle.getModuleName()
                    );
                    final String scriptCode = FileUtils.readFile(serviceFile.getAbsolutePath());
                    v8.executeVoidScript(scriptCode);
                } catch (StoreException e) {
                    throw new ScriptInitializationException(e.getMessage());
                }
            }
        }
    }

    public void initStringify(final Context context) {
        final String scriptCode = FileUtils.readRawResource(context, R.raw.stringify);
        if (!StringUtils.isEmpty(scriptCode)) {
            v8.executeVoidScript(scriptCode);
        }
    }

    public void release() {
        if (v8 != null) {
            // The modules are released before the runtime, since their V8 objects belong to it.
            if (this.dataManagerModuleV1 != null) {
                this.dataManagerModuleV1.release();
            }

            if (this.consoleModuleV1 != null) {
                this.consoleModuleV1.release();
            }

            if (this.imageUtilsModuleV1 != null) {
                this.imageUtilsModuleV1.release();
            }

            new StringBuilder().append("V8Instance.release() referenceCount:").append(v8.getObjectReferenceCount());
            // With true, J2V8 treats any V8 object still unreleased as a leak and fails the
            // release, so every handle taken in this class has to be released before this call.
            v8.release(true);
        }
    }
}
