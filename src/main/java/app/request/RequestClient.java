/*
 * Routes JavaScript calls by manager name to one of three ServiceModule instances, all built once
 * from the same CloudManager.
 */
package app.request;

import java.util.HashMap;
import java.util.Map;

import api.ApiCallback;
import app.cloud.CloudManager;
import app.dispatch.ServiceDispatcher;
import app.sync2.SyncModule;
import cloud.ClientMethodDispatcher;
import service.ServiceModule;

/**
 * Hands a call from JavaScript to the dispatcher registered under its manager name.
 */
public class RequestClient {

    /**
     * Filled only in the constructor and never changed afterwards, so the known managers are
     * exactly DataManager, ClientManager and SyncManager.
     */
    private final Map<String, ServiceModule> managers = new HashMap<>();

    public RequestClient(CloudManager cloudManager) {
        managers.put("DataManager", new ServiceDispatcher(cloudManager));
        managers.put("ClientManager", new ClientMethodDispatcher(cloudManager));
        managers.put("SyncManager", new SyncModule(cloudManager));
    }

    public void callMethod(String manager, short version, String methodName, Map<String, Object> parameters, ApiCallback callback) {
        ServiceModule module = managers.get(manager);
        if (module == null) {
            // An unknown or null manager name is reported through the callback instead of thrown,
            // so the JavaScript side still gets a reply.
            callback.onError("Unknown manager " + manager);
        } else {
            module.callMethod(version, methodName, parameters, callback);
        }
    }
}
