/*
 * Supplies the React Native host for the app: developer support off, the autolinked package list
 * with two packages appended, and "index" as the JavaScript entry module.
 */
package com.ixlalix.operations;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ixlalix.operations.reactnative.nativeui.cortex.CortexPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Always false, so React Native runs without its developer tools.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // PackageList yields the autolinked packages, and Reanimated and Cortex are appended
            // to that list.
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();

            packages.add(new ReanimatedPackage());
            packages.add(new CortexPackage());

            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
