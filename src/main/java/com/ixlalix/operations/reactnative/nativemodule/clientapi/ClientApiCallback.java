/*
 * Adapts ApiCallback results to two React Native callbacks. onError passes the error string to the
 * error callback, and onSuccess converts the result into a bridge value before it invokes the
 * success callback. ClientApiModule creates one instance for each cloud method call.
 */
package com.ixlalix.operations.reactnative.nativemodule.clientapi;

import util.JsonUtils;
import convert.ScalarConverter;
import api.ApiCallback;

import com.facebook.react.bridge.Callback;

import java.util.List;
import java.util.Map;

public class ClientApiCallback implements ApiCallback {
    /**
     * Both callbacks come from the JS caller through the constructor and are used as given.
     */
    private Callback successCallback;
    private Callback errorCallback;

    public ClientApiCallback(Callback successCallback, Callback errorCallback) {
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    /**
     * The error string is forwarded as is, with no conversion.
     */
    @Override
    public void onError(String error) {
        errorCallback.invoke(error);
    }

    @Override
    public void onSuccess(Object message) {
        // Maps and lists go through JsonUtils.toWritable, other objects through ScalarConverter, and
        // null is passed on unchanged.
        if (message != null) {
            if (message instanceof Map<?, ?>) {
                successCallback.invoke(JsonUtils.toWritable(message));
            } else if (message instanceof List<?>) {
                successCallback.invoke(JsonUtils.toWritable(message));
            } else {
                successCallback.invoke(ScalarConverter.convert(message));
            }
        } else {
            successCallback.invoke(message);
        }
    }
}
