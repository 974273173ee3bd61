/*
 * callMethod looks up a method name in the subclass's table for the given version, runs the
 * matching id through invoke, and reports the outcome to an ApiCallback. Subclasses supply
 * getMethodIds and invoke, read their arguments with getParameter, and can use the shared cloud
 * manager.
 */
package service;

import java.util.Map;

import api.ApiCallback;
import app.cloud.CloudManager;

/**
 * Base of the dispatchers the request client calls by manager name. Each maps method names to ids
 * per version and runs the method of an id.
 */
public abstract class ServiceModule {

    protected final CloudManager cloudManager;

    protected ServiceModule(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
    }

    /**
     * A name missing from the returned map makes callMethod report an unknown method instead of
     * invoking anything.
     */
    protected abstract Map<String, Short> getMethodIds(short version);

    public abstract Object invoke(int version, short methodId, Map<String, Object> parameters) throws Exception;

    /**
     * Returns the default when the parameters lack the key or hold null for it.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getParameter(String key, Map<String, Object> parameters, T defaultValue) {
        Object value = parameters != null ? parameters.get(key) : null;
        // The cast is unchecked, so a value of the wrong type only fails where the caller uses it
        // as T.
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Calls the method of the given name; its result or error goes to the callback.
     */
    public void callMethod(short version, String methodName, Map<String, Object> parameters, ApiCallback callback) {
        Short methodId = getMethodIds(version).get(methodName);
        if (methodId == null) {
            callback.onError("Unknown method " + methodName + " for version " + version);
            return;
        }
        Object result;
        try {
            result = invoke(version, methodId, parameters);
        } catch (Exception e) {
            // Some exceptions carry no message. In that case toString still gives at least the
            // class name as the error text.
            callback.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // This line is reached only when invoke returns normally, so every call ends in exactly
        // one callback.
        callback.onSuccess(result);
    }
}
