/*
 * Supplies React Native with a new SplashScreenModule, built with the given context, on each call
 * to createNativeModules. No view managers are provided, so the package adds no native views.
 */
package com.ixlalix.operations.reactnative.nativemodule.splash;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "SplashScreen" native module.
 */
public class SplashScreenPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The singleton list is immutable, so callers cannot add modules to it.
        return Collections.singletonList(new SplashScreenModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
