// Stand-in for React Native's DeviceEventManagerModule: holds the JS module interface device events are emitted through.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** A JS module: ReactContext.getJSModule hands out a recorder of the emitted events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
