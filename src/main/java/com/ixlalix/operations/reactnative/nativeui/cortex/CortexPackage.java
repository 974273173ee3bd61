/*
 * Registers scanning with React Native as one native module and one view manager. Each is created
 * fresh on every call, and nothing is shared between them here.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "CortexScanningModule" module and the "CortexScannerView" view with React Native.
 */
public class CortexPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new CortexScanningModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Unlike the module, the view manager is built without the context.
        return Collections.singletonList(new CortexScanningViewManager());
    }
}
