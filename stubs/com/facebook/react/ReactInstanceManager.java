// Stand-in for React Native's ReactInstanceManager: no JS engine runs; it builds a ReactApplicationContext from its packages and drives its host lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler backBtnHandler;
    private LifecycleState lifecycleState;
    private ReactApplicationContext currentReactContext;
    // Listeners hear of a context once a root view runs an application in it (or when it is recreated).
    private boolean contextAnnounced;

    ReactInstanceManager(Application application, Activity currentActivity, List<ReactPackage> packages,
                         LifecycleState initialLifecycleState) {
        this.application = application;
        this.currentActivity = currentActivity;
        this.packages = new ArrayList<>(packages);
        this.lifecycleState = initialLifecycleState;
        // The context exists at once; React Native builds it only after
        // createReactContextInBackground.
        createReactContext();
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    private void createReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.addNativeModule(new UIManagerModule(context, viewManagers));
        currentReactContext = context;
        contextAnnounced = false;
        if (lifecycleState == LifecycleState.RESUMED && currentActivity != null) {
            context.onHostResume(currentActivity);
        }
    }

    private void announceContext() {
        contextAnnounced = true;
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(currentReactContext);
        }
    }

    /** Called by ReactRootView.startReactApplication: the root view gets its tag in the current context. */
    void attachRootView(ReactRootView rootView) {
        currentReactContext.getNativeModule(UIManagerModule.class).addRootView(rootView);
        if (!contextAnnounced) {
            announceContext();
        }
    }

    void detachRootView(ReactRootView rootView) {
        currentReactContext.getNativeModule(UIManagerModule.class).removeRootView(rootView);
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void recreateReactContextInBackground() {
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
        // Rebuilt synchronously on the calling thread; React Native builds the new context on a
        // background thread and announces it later.
        createReactContext();
        announceContext();
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        currentActivity = activity;
        backBtnHandler = defaultBackButtonImpl;
        lifecycleState = LifecycleState.RESUMED;
        currentReactContext.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        // The activity is ignored; React Native asserts that it is the current one.
        lifecycleState = LifecycleState.BEFORE_RESUME;
        currentReactContext.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            lifecycleState = LifecycleState.BEFORE_CREATE;
            currentReactContext.onHostDestroy();
            currentActivity = null;
        }
    }

    /** The back press goes to JS as "hardwareBackPress"; without a context the default handler runs. */
    public void onBackPressed() {
        if (currentReactContext == null) {
            if (backBtnHandler != null) {
                backBtnHandler.invokeDefaultOnBackPressed();
            }
            return;
        }
        currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
    }

    /** The developer options belong to the JS tooling, which is not present here; nothing is shown. */
    public void showDevOptionsDialog() {
    }
}
