package com.ixlalix.operations.reactnative.nativemodule.clientapi;

import app.cloud.CloudManager;
import util.JsonUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

/**
 * React Native module named "ClientApiModule" that forwards generic method calls from JS to the
 * request client of CloudManager.
 */
public class ClientApiModule extends ReactContextBaseJavaModule {
    ClientApiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Takes a JSON object with manager, version, methodname and methodparams; the result arrives
     * later through ClientApiCallback.
     */
    @ReactMethod
    public void callMethodAsynchronous(String json, Callback onSuccess, Callback onError) {
        try {
            Map<String, Object> arguments = JsonUtils.parse(json);
            // A null parse result invokes the error callback.
            if(arguments != null) {
                String manager = (String) arguments.get("manager");
                // version must be present as an Integer; the cast to short keeps the low 16 bits,
                // so 65537 becomes 1.
                short version = ((Integer) arguments.get("version")).shortValue();
                String methodname = (String) arguments.get("methodname");
                Map<String, Object> methodparams = (Map<String, Object>) arguments.get("methodparams");
                CloudManager.getInstance().getRequestClient().callMethod(manager, version, methodname, methodparams, new ClientApiCallback(onSuccess, onError));
            } else {
                onError.invoke("No method call in json=" + json);
            }
        } catch(Exception e) {
            // - if everything was okay, the manager's callback function is called
            // - if the json string cannot be parsed or parameters are wrong, we are here
            onError.invoke(e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "ClientApiModule";
    }
}
