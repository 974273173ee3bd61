// Stand-in for React Native's ReactInstanceManagerBuilder.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private Application application;
    private Activity currentActivity;
    private final List<ReactPackage> packages = new ArrayList<>();
    private LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    // No JS engine runs here, so the bundle and its main module are not loaded.
    public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        return this;
    }

    public ReactInstanceManagerBuilder addPackages(List<ReactPackage> reactPackages) {
        this.packages.addAll(reactPackages);
        return this;
    }

    // The developer tools belong to the JS tooling, which is not present here.
    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
        this.initialLifecycleState = initialLifecycleState;
        return this;
    }

    public ReactInstanceManager build() {
        // Falls back to the activity's application and needs no bundle; React Native asserts that
        // an application is set, and a bundle unless developer support is on.
        Application app = application != null ? application : currentActivity.getApplication();
        return new ReactInstanceManager(app, currentActivity, packages, initialLifecycleState);
    }
}
