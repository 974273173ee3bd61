// Stand-in for React Native's EventDispatcher: hands each event at once to the context's RCTEventEmitter.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

public class EventDispatcher {
    private final ReactContext reactContext;

    public EventDispatcher(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void dispatchEvent(Event event) {
        // Never coalesces, unlike React Native's dispatcher.
        event.dispatch(reactContext.getJSModule(RCTEventEmitter.class));
    }
}
