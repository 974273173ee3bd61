// Stand-in for React Native's ReactContext: holds the native modules, the host lifecycle and the current activity; JS modules are recorders that keep every call made on them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.common.LifecycleState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {

    /** What a ReactApplicationContext shares with the themed contexts of its views. */
    private static final class Host {
        final List<NativeModule> nativeModules = new ArrayList<>();
        final Map<Class<?>, Object> jsModules = new HashMap<>();
        final Map<Class<?>, List<Object[]>> jsModuleCalls = new HashMap<>();
        final Set<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
        Activity currentActivity;
    }

    private final Host host;

    public ReactContext(Context base) {
        super(base);
        this.host = new Host();
    }

    protected ReactContext(Context base, ReactContext shared) {
        super(base);
        this.host = shared.host;
    }

    public void addNativeModule(NativeModule module) {
        host.nativeModules.add(module);
    }

    public <T> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : host.nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** JS runs nowhere here: a JS module is a recorder whose calls can be read with getJSModuleCalls. */
    public synchronized <T> T getJSModule(Class<T> jsInterface) {
        Object module = host.jsModules.get(jsInterface);
        if (module == null) {
            final List<Object[]> calls = getJSModuleCalls(jsInterface);
            module = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(calls, args);
                        }
                        calls.add(args == null ? new Object[0] : args);
                        return null;
                    });
            host.jsModules.put(jsInterface, module);
        }
        return jsInterface.cast(module);
    }

    /** The argument lists of the calls made so far on a JS module, oldest first. */
    public synchronized List<Object[]> getJSModuleCalls(Class<?> jsInterface) {
        List<Object[]> calls = host.jsModuleCalls.get(jsInterface);
        if (calls == null) {
            calls = Collections.synchronizedList(new ArrayList<>());
            host.jsModuleCalls.put(jsInterface, calls);
        }
        return calls;
    }

    /** The native modules queue is the main looper here. */
    public void runOnNativeModulesQueueThread(Runnable runnable) {
        host.mainHandler.post(runnable);
    }

    /** Like React Native, a listener added while the host is resumed hears onHostResume (posted to the UI thread). */
    public void addLifecycleEventListener(final LifecycleEventListener listener) {
        if (host.lifecycleListeners.add(listener) && host.lifecycleState == LifecycleState.RESUMED) {
            host.mainHandler.post(() -> {
                if (host.lifecycleListeners.contains(listener)) {
                    listener.onHostResume();
                }
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        host.lifecycleListeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return host.currentActivity;
    }

    public void onHostResume(Activity activity) {
        // The activity is held strongly here until onHostDestroy, while React Native keeps it only
        // through a weak reference.
        host.currentActivity = activity;
        host.lifecycleState = LifecycleState.RESUMED;
        // A listener that throws stops this loop and reaches the caller here, whereas React Native
        // catches the exception and passes it to the context's exception handler.
        for (LifecycleEventListener listener : host.lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        host.lifecycleState = LifecycleState.BEFORE_RESUME;
        for (LifecycleEventListener listener : host.lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        host.lifecycleState = LifecycleState.BEFORE_CREATE;
        for (LifecycleEventListener listener : host.lifecycleListeners) {
            listener.onHostDestroy();
        }
        host.currentActivity = null;
    }

    /** No native module of this app starts activities for a result, so there is no one to tell. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
