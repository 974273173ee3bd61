/*
 * Sends module navigation events to the JavaScript side of the active bundle session. Each public
 * method builds a WritableMap of parameters and passes it to emitEvent. emitEvent takes the
 * session's current React context and emits through the device event emitter. The events sent here
 * are popModule, popToTopModule and startModule, and callers may pass other names directly to
 * emitEvent.
 */
package app.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.bridge.ConfigurationConverter;
import bridge.MapConverter;
import app.bundle.ReactBundleInstance;
import app.cloud.CloudManager;
import app.model.BundleConfiguration;

import java.util.Map;

public class ModuleEvents
{

    public static void emitEvent(String eventName, WritableMap params)
    {
        app.bundle2.BundleInstance bundle = CloudManager.getInstance().getSessionManager().getActiveSession();
        // With no current bundle, or one that is not a ReactBundleInstance, the event is dropped
        // without error.
        if (bundle == null || !(bundle instanceof ReactBundleInstance)) return;
        ((ReactBundleInstance)bundle).getReactManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public static void popModules(Integer value)
    {
        // A null count defaults to popping one module.
        if (value == null) value = 1;

        WritableMap params = Arguments.createMap();
        params.putInt("numInstancesToPop", value);
        emitEvent("popModule", params);
    }

    public static void popToTopModule()
    {
        WritableMap params = Arguments.createMap();
        emitEvent("popToTopModule", params);
    }

    public static void startModule(String modulename, String trigger, String listener, BundleConfiguration configuration, Map<String, Object> contextData)
    {
        WritableMap params = Arguments.createMap();
        params.putString("modulename", modulename);
        params.putString("listener", listener);
        params.putString("trigger", trigger);
        // The configuration and the context data are converted into bridge maps before the event
        // is sent.
        params.putMap("configuration", ConfigurationConverter.toWritableMap(configuration));
        params.putMap("contextData", MapConverter.toWritableMap(contextData));
        emitEvent("startModule", params);
    }

}
