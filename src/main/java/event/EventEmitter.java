/*
 * Fetches the React context from CloudManager on every call and, only when one exists, emits
 * through DeviceEventManagerModule's RCTDeviceEventEmitter.
 */
package event;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

import app.cloud.CloudManager;
import util.JsonUtils;

/**
 * Sends an event to the JavaScript side of the active React bundle; without a React context the
 * event is dropped.
 */
public class EventEmitter {

    public static void emit(String eventName, Object payload) {
        ReactContext reactContext = CloudManager.getInstance().getReactContext();
        if (reactContext != null) {
            // Maps are first turned into bridge data by JsonUtils. Any other payload, null
            // included, is passed on as it is.
            Object params = payload instanceof Map ? JsonUtils.toWritable(payload) : payload;
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }
}
