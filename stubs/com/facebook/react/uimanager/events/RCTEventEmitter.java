// Stand-in for React Native's RCTEventEmitter (a JS module: ReactContext.getJSModule hands out a recorder).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
