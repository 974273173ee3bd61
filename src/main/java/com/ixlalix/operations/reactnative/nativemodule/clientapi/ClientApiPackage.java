/*
 * Supplies React Native with a new ClientApiModule, built with the given context, on each call to
 * createNativeModules. No view managers are provided, so the package adds no native views.
 */
package com.ixlalix.operations.reactnative.nativemodule.clientapi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "ClientApiModule" native module.
 */
public class ClientApiPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The singleton list is immutable, so callers cannot add modules to it.
        return Collections.singletonList(new ClientApiModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
