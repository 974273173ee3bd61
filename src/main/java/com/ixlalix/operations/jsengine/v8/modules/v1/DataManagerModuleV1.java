/*
 * Exposes the app's stores to scripts as a global object named DataManager, whose functions call
 * this instance's methods. Context data lives at four scopes (global, application, bundle and
 * module), and the constructor fixes the scope keys. Other methods query, count and insert
 * business objects and write queue entries. init must run before scripts use the object, since it
 * also stores the runtime the getters and queries build their results in; release frees the object
 * before the runtime goes. Most methods print a store failure and return null or nothing, while
 * writeQueueEntry throws it on.
 */
package com.ixlalix.operations.jsengine.v8.modules.v1;

import app.cloud.CloudManager;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.ixlalix.operations.jsengine.v8.V8Module;
import com.ixlalix.operations.jsengine.v8.utils.V8DomainObjectUtils;
import com.ixlalix.operations.jsengine.v8.utils.V8Utils;

import app.db.BusinessObjectStore;
import app.db.StoreException;
import app.db.StoreManager;

import java.util.Map;

import app.model.BoQuery;
import app.model.NamedValue;
import app.model.ThingSelection;

import util.StringUtils;

public class DataManagerModuleV1 implements V8Module {
    /**
     * Name of the global under which init adds the object, so scripts call
     * DataManager.queryBOs(...) and the other functions through it.
     */
    public static final String NAME = "DataManager";
    /**
     * JavaScript function names used by init; each one equals the name of the Java method it is
     * bound to.
     */
    public static final String WRITE_QUEUE_ENTRY = "writeQueueEntry";
    public static final String SET_GLOBAL_CONTEXT_DATA = "setGlobalContextData";
    public static final String DELETE_GLOBAL_CONTEXT_DATA = "deleteGlobalContextData";
    public static final String GET_GLOBAL_CONTEXT_DATA = "getGlobalContextData";
    public static final String SET_APPLICATION_CONTEXT_DATA = "setApplicationContextData";
    public static final String DELETE_APPLICATION_CONTEXT_DATA = "deleteApplicationContextData";
    public static final String GET_APPLICATION_CONTEXT_DATA = "getApplicationContextData";
    public static final String SET_BUNDLE_CONTEXT_DATA = "setBundleContextData";
    public static final String DELETE_BUNDLE_CONTEXT_DATA = "deleteBundleContextData";
    public static final String GET_BUNDLE_CONTEXT_DATA = "getBundleContextData";
    public static final String SET_MODULE_CONTEXT_DATA = "setModuleContextData";
    public static final String DELETE_MODULE_CONTEXT_DATA = "deleteModuleContextData";
    public static final String GET_MODULE_CONTEXT_DATA = "getModuleContextData";
    public static final String GET_CURRENT_USER = "getCurrentUser";
    public static final String QUERY_BOS = "queryBOs";
    public static final String QUERY_BO = "queryBO";
    public static final String COUNT_BOS = "countBOs";
    public static final String INSERT_BO = "insertBO";
    /**
     * Scope keys for context data and inserts, set once in the constructor. Queries and counts
     * ignore applicationId and resolve their own.
     */
    private final Integer applicationId;
    private final String bundlename;
    private final String modulename;
    private final String TAG = DataManagerModuleV1.class.getSimpleName();
    /**
     * Set only by init; the getters and query methods create their result values in this runtime.
     */
    private V8 v8;
    /**
     * The object added to the global scope; release frees the Java handle kept here.
     */
    private V8Object dataManagerV8Object;

    public DataManagerModuleV1(final Integer applicationId, final String bundlename, final String modulename) {
        // The fallback applies only when all three values are missing. If any one is given, the
        // others are kept exactly as passed, including null. In the fallback, bundlename holds the
        // current bundle name and modulename holds the current module name.
        if (applicationId == null && StringUtils.isEmpty(bundlename) && StringUtils.isEmpty(modulename)) {
            // For example, (null, null, null) takes all three values from CloudManager, while (5,
            // null, null) keeps applicationId 5 and leaves bundle and module null.
            this.applicationId = CloudManager.getInstance().getCurrentApplicationId();
            this.bundlename = CloudManager.getInstance().getCurrentBundleName();
            this.modulename = CloudManager.getInstance().getCurrentModuleName();
        } else {
            this.applicationId = applicationId;
            this.bundlename = bundlename;
            this.modulename = modulename;
        }
    }

    /**
     * The cast runs outside the try, so a non-object argument throws to the script. The
     * application id comes from the query's application name, not from this module. A store
     * failure is printed and null is returned.
     */
    public Integer countBOs(final Object boCountQueryV8Object) {
        final ThingSelection thingSelection = V8DomainObjectUtils.convertV8Object2BOCountQuery((V8Object) boCountQueryV8Object);
        try {
            return CloudManager.getInstance().getCloudSettings().getBusinessObjectStore().countEntries
                    (CloudManager.getInstance().resolveApplicationId(thingSelection.getApplicationName()), thingSelection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the key from this module's application scope. A StoreException is only printed, so
     * the script sees the call succeed either way.
     */
    public void deleteApplicationContextData(final String key) {
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().deleteApplicationContextData(this.applicationId, key);
        } catch (StoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundle scope is keyed by application id and bundle name together, so two bundles can
     * each hold the same key separately.
     */
    public void deleteBundleContextData(final String key) {
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().deleteBundleContextData(this.applicationId, this.bundlename, key);
        } catch (StoreException e) {
            e.printStackTrace();

        }
    }

    /**
     * The global scope takes only the key, with no application, bundle or module part.
     */
    public void deleteGlobalContextData(final String key) {
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().deleteGlobalContextData(key);
        } catch (StoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The module scope adds the module name to the bundle scope's key.
     */
    public void deleteModuleContextData(final String key) {
        StringUtils.isEmpty(this.modulename);
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().deleteModuleContextData(this.applicationId, this.bundlename, this.modulename, key);
        } catch (StoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored value rebuilt in this runtime, or null when the key is absent or the
     * store fails.
     */
    public Object getApplicationContextData(final String key) {
        Object dataV8Object = null;
        try {
            NamedValue namedValue = CloudManager.getInstance().getCloudSettings().getContextStore().getApplicationContextData(
                    this.applicationId, key);
            if (namedValue != null) {
                // deserialize2V8Object rebuilds the stored value as a value of this runtime. The
                // setters hand the store a native object made by optV8Object2NativeObject.
                dataV8Object = V8Utils.deserialize2V8Object(v8, namedValue.getValue());
            }
        } catch (StoreException e) {
            e.printStackTrace();
        }

        return dataV8Object;
    }

    /**
     * Same lookup as getApplicationContextData, narrowed to this bundle.
     */
    public Object getBundleContextData(final String key) {
        Object dataV8Object = null;
        try {
            NamedValue namedValue = CloudManager.getInstance().getCloudSettings().getContextStore().getBundleContextData(
                    this.applicationId, this.bundlename, key);
            if (namedValue != null) {
                dataV8Object = V8Utils.deserialize2V8Object(v8, namedValue.getValue());
            }
        } catch (StoreException e) {
            e.printStackTrace();
        }

        return dataV8Object;
    }

    /**
     * This call is not wrapped in try, so any exception from the login state propagates out of the
     * call.
     */
    public String getCurrentUser() {
        return CloudManager.getInstance().getLoginState().getUserName();
    }

    /**
     * Global counterpart of the getters above; returns null when the key is absent or the store
     * fails.
     */
    public Object getGlobalContextData(final String key) {
        Object dataV8Object = null;
        try {
            NamedValue namedValue = CloudManager.getInstance().getCloudSettings().getContextStore().getGlobalContextData(key);

            if (namedValue != null) {
                dataV8Object = V8Utils.deserialize2V8Object(v8, namedValue.getValue());
            }
        } catch (StoreException e) {
            e.printStackTrace();
        }

        return dataV8Object;
    }

    /**
     * Reads with the full application, bundle and module key, so the same key name in another
     * module is not visible here.
     */
    public Object getModuleContextData(final String key) {
        StringUtils.isEmpty(this.modulename);
        Object dataV8Object = null;
        try {
            NamedValue namedValue = CloudManager.getInstance().getCloudSettings().getContextStore().getModuleContextData(
                    this.applicationId, this.bundlename, this.modulename, key);

            if (namedValue != null) {
                dataV8Object = V8Utils.deserialize2V8Object(v8, namedValue.getValue());
            }
        } catch (StoreException e) {
            e.printStackTrace();
        }

        return dataV8Object;
    }

    @Override
    public void init(V8 v8) {
        this.v8 = v8;
        dataManagerV8Object = new V8Object(v8);
        this.v8.add(NAME, dataManagerV8Object);
        dataManagerV8Object.registerJavaMethod(this, "writeQueueEntry", WRITE_QUEUE_ENTRY, new Class<?>[]{
                String.class
                , Integer.class
                , String.class
                , String.class
                , Object.class
                , String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "setGlobalContextData", SET_GLOBAL_CONTEXT_DATA, new Class<?>[]{
                String.class, Object.class
        });
        dataManagerV8Object.registerJavaMethod(this, "deleteGlobalContextData", DELETE_GLOBAL_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "getGlobalContextData", GET_GLOBAL_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "setApplicationContextData", SET_APPLICATION_CONTEXT_DATA, new Class<?>[]{
                String.class, Object.class
        });
        dataManagerV8Object.registerJavaMethod(this, "deleteApplicationContextData", DELETE_APPLICATION_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "getApplicationContextData", GET_APPLICATION_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "setBundleContextData", SET_BUNDLE_CONTEXT_DATA, new Class<?>[]{
                String.class, Object.class
        });
        dataManagerV8Object.registerJavaMethod(this, "deleteBundleContextData", DELETE_BUNDLE_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "getBundleContextData", GET_BUNDLE_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "setModuleContextData", SET_MODULE_CONTEXT_DATA, new Class<?>[]{
                String.class, Object.class
        });
        dataManagerV8Object.registerJavaMethod(this, "deleteModuleContextData", DELETE_MODULE_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "getModuleContextData", GET_MODULE_CONTEXT_DATA, new Class<?>[]{
                String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "getCurrentUser", GET_CURRENT_USER, new Class<?>[]{
        });
        dataManagerV8Object.registerJavaMethod(this, "queryBOs", QUERY_BOS, new Class<?>[]{
                Object.class
        });
        dataManagerV8Object.registerJavaMethod(this, "queryBO", QUERY_BO, new Class<?>[]{
                String.class, Integer.class, String.class, String[].class, String.class
        });
        dataManagerV8Object.registerJavaMethod(this, "countBOs", COUNT_BOS, new Class<?>[]{
                Object.class
        });
        dataManagerV8Object.registerJavaMethod(this, "insertBO", INSERT_BO, new Class<?>[]{
                String.class, Integer.class, String.class, Object.class
        });
    }

    /**
     * Uses this module's applicationId, unlike the queries, and stores the value through
     * V8Utils.serialize. Any exception is printed and the script is not told.
     */
    public void insertBO(final String poolName, final Integer thingId, final String key, final Object dataV8Object) {
        new StringBuilder().append("insertBO(poolname=").append(poolName).append(", thingId=").append(thingId).append(", key=").
                append(key).append(")");
        try {
            CloudManager.getInstance().getCloudSettings().getBusinessObjectStore().insertEntry(this.applicationId, poolName, thingId, key, V8Utils.serialize(dataV8Object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object queryBO(final String poolname, final Integer thingId, final String key,
                          final String[] fields, final String bundlename) {
        // A null thingId becomes 0, and every unset query part stays null. For example,
        // queryBO("pool", null, "k", null, name) builds a query with thing id 0 and no fields, so
        // the whole-object branch below runs.
        final BoQuery query = new BoQuery(bundlename, poolname, (thingId == null ? 0 : thingId), key, null, fields, null,
                null, null, null, null, null, null, null);
        new StringBuilder().append("queryBO(boQuery=").append(query).append(")");

        try {
            final BusinessObjectStore store = CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
            final Integer applicationId = CloudManager.getInstance().resolveApplicationId(query.getApplicationName());

            // With field names, only those columns come back, as a map turned into a JS object;
            // without them, the whole stored object is converted. Any exception is printed and
            // null is returned.
            if (query.getFields() != null) {
                final Map<String, Object> resultMap = store.queryBOWithSelectedColumns(applicationId, query);
                return V8Utils.map2V8Object(v8, resultMap);
            } else {
                final Object result = store.queryBO(applicationId, query);
                return V8Utils.nativeObject2OptV8Object(v8, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A non-object argument throws at the cast, outside the try. The application id is resolved
     * from the query's application name.
     */
    public Object queryBOs(final Object boQueryV8Object) {
        // The four branches cover field selection with or without joins and whole objects with or
        // without joins. Each branch builds one JS object keyed by the result map's keys.
        final BoQuery boQuery = V8DomainObjectUtils.convertV8Object2BOQuery((V8Object) boQueryV8Object);
        V8Object v8ObjectResult = null;

        try {
            final BusinessObjectStore store = CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
            // A null boQuery takes the else branch, where the call on it throws; the catch then
            // prints the exception and returns null.
            if (boQuery != null && boQuery.getFields() != null) {
                // Equivalent to !hasJoins(): this is the field query without joins.
                if (!boQuery.hasJoins() == true) {
                    // Selected-column results map each key to a column map, and map2V8Object turns
                    // each of those into one JS object.
                    final Map<String, Map<String, Object>> result = store.queryBOsWithSelectedColumns(
                            CloudManager.getInstance().resolveApplicationId(boQuery.getApplicationName()), boQuery);
                    v8ObjectResult = new V8Object(v8);
                    for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
                        final V8Value value = V8Utils.map2V8Object(v8, entry.getValue());
                        v8ObjectResult.add(entry.getKey(), value);
                        // The property set by add stays in the result; only this Java handle is
                        // released, so none outlives the loop.
                        value.release();
                    }
                } else {
                    final Map<String, Map<String, Object>> result = store.joinQueryBOsWithSelectedColumns(CloudManager.getInstance().resolveApplicationId(boQuery.getApplicationName()), boQuery);
                    v8ObjectResult = new V8Object(v8);
                    for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
                        final V8Value value = V8Utils.map2V8Object(v8, entry.getValue());
                        v8ObjectResult.add(entry.getKey(), value);
                        value.release();
                    }
                }
            } else {
                // Resolved once here and shared by both whole-object branches.
                final Integer applicationId = CloudManager.getInstance().resolveApplicationId(boQuery.getApplicationName());
                if (!boQuery.hasJoins()) {
                    final Map<String, Object> result = store.queryBOs(applicationId, boQuery);
                    v8ObjectResult = new V8Object(v8);
                    for (Map.Entry<String, Object> entry : result.entrySet()) {
                        // Each whole object must convert to a V8Object. Any other result fails
                        // this cast, and the catch then releases the partial result and returns
                        // null.
                        final V8Value value = (V8Object) V8Utils.nativeObject2OptV8Object(v8, entry.getValue());
                        v8ObjectResult.add(entry.getKey(), value);
                        value.release();
                    }
                } else {
                    final Map<String, Object> result = store.joinQueryBOs(applicationId, boQuery);
                    v8ObjectResult = new V8Object(v8);
                    for (Map.Entry<String, Object> entry : result.entrySet()) {
                        final V8Value value = (V8Object) V8Utils.nativeObject2OptV8Object(v8, entry.getValue());
                        v8ObjectResult.add(entry.getKey(), value);
                        value.release();
                    }
                }
            }

            return v8ObjectResult;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the partly filled result is released, so its handle does not outlive the
            // call. When the failure came before the result was created, this call receives null.
            V8Utils.releaseV8Object(v8ObjectResult);
        }

        return null;
    }

    /**
     * Frees the Java handle to the registered object; V8Instance.release calls this before it
     * releases the runtime.
     */
    @Override
    public void release() {
        V8Utils.releaseV8Object(this.dataManagerV8Object);
    }

    /**
     * The setters convert the JS value to a native object, unlike insertBO, which serializes it.
     * Any failure is printed and swallowed.
     */
    public void setApplicationContextData(final String key, final Object dataV8Object) {
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().setApplicationContextData(this.applicationId, key, V8Utils.optV8Object2NativeObject(dataV8Object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundle scope key is application id plus bundle name, and the value is stored in native
     * form.
     */
    public void setBundleContextData(final String key, final Object dataV8Object) {
        try {
            new StringBuilder().append("setBundleContextDataV8(key= ").append(key).append(", contextData= ").append(dataV8Object).append(")");
            CloudManager.getInstance().getCloudSettings().getContextStore().setBundleContextData(this.applicationId, this.bundlename, key, V8Utils.optV8Object2NativeObject(dataV8Object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The global scope takes only the key; failures are printed.
     */
    public void setGlobalContextData(final String key, final Object dataV8Object) {
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().setGlobalContextData(key, V8Utils.optV8Object2NativeObject(dataV8Object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes under the full application, bundle and module key.
     */
    public void setModuleContextData(final String key, final Object dataV8Object) {
        StringUtils.isEmpty(this.modulename);
        try {
            CloudManager.getInstance().getCloudSettings().getContextStore().setModuleContextData(this.applicationId, this.bundlename, this.modulename, key, V8Utils.optV8Object2NativeObject(dataV8Object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The script passes (pool, thing id, message type, description, data, key), and saveEntry
     * receives them reordered, with key moved right after the pool name. Unlike the other methods,
     * a StoreException is wrapped and thrown on, so the failure leaves this call instead of being
     * printed. getCloudSettings runs outside the try, and its errors pass unwrapped.
     */
    public void writeQueueEntry(final String poolname, final Integer thingId, final String messageType, final String description,
                                final Object data, final String key)
            throws Exception {
        final StoreManager manager = CloudManager.getInstance().getCloudSettings();
        try {
            // The data is converted to a native object here, as in the context setters, not
            // serialized as in insertBO.
            manager.getQueueStore().saveEntry(this.applicationId, poolname, key, thingId, messageType, description, V8Utils.optV8Object2NativeObject(data), true);
        } catch (StoreException e) {
            throw new Exception(e);
        }
    }
}
