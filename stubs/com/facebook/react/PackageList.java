// Stand-in for React Native's generated PackageList: the autolinked packages; no JS library is autolinked here, so the list starts empty.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
    private final Application application;

    public PackageList(ReactNativeHost reactNativeHost) {
        this(reactNativeHost.getApplication());
    }

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        // Empty; the generated list always starts with MainReactPackage.
        return new ArrayList<>();
    }
}
