// Stand-in for React Native's UIManagerModule: creates and tags views through the view managers and runs view operations and UI blocks on the main looper.
package com.facebook.react.uimanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final Map<Integer, ViewManager> viewManagersByTag = new HashMap<>();
    private final NativeViewHierarchyManager nativeViewHierarchyManager = new NativeViewHierarchyManager();
    private final EventDispatcher eventDispatcher;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private int nextRootTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagerList) {
        super(reactContext);
        for (ViewManager viewManager : viewManagerList) {
            viewManagers.put(viewManager.getName(), viewManager);
        }
        this.eventDispatcher = new EventDispatcher(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /** The block runs on the UI thread after the view operations queued before it. */
    public void addUIBlock(final UIBlock block) {
        uiHandler.post(() -> block.execute(nativeViewHierarchyManager));
    }

    /** Root tags are 1, 11, 21, ... as in React Native; JS picks the other tags. */
    public int addRootView(View rootView) {
        int tag = nextRootTag;
        nextRootTag += 10;
        rootView.setId(tag);
        nativeViewHierarchyManager.addView(tag, rootView);
        return tag;
    }

    public void removeRootView(View rootView) {
        nativeViewHierarchyManager.removeView(rootView.getId());
    }

    @ReactMethod
    public void createView(final int tag, final String className, final int rootViewTag, final ReadableMap props) {
        // Each call is posted to the UI thread at once here, whereas React Native queues view
        // operations and flushes them to the UI thread only when the JS batch completes.
        uiHandler.post(() -> {
            // An unknown class name ends in a NullPointerException on the UI thread here, where
            // React Native reports that no view manager is registered for the class.
            ViewManager viewManager = viewManagers.get(className);
            Context activity = getCurrentActivity();
            ThemedReactContext themedContext = new ThemedReactContext(getReactApplicationContext(),
                    activity != null ? activity : getReactApplicationContext());
            View view = viewManager.createView(tag, themedContext);
            nativeViewHierarchyManager.addView(tag, view);
            viewManagersByTag.put(tag, viewManager);
            if (props != null) {
                viewManager.updateProperties(view, props);
            }
        });
    }

    @ReactMethod
    public void updateView(final int tag, final String className, final ReadableMap props) {
        uiHandler.post(() -> viewManagersByTag.get(tag).updateProperties(nativeViewHierarchyManager.resolveView(tag), props));
    }

    @ReactMethod
    public void setChildren(final int viewTag, final ReadableArray childrenTags) {
        uiHandler.post(() -> {
            ViewGroup parent = (ViewGroup) nativeViewHierarchyManager.resolveView(viewTag);
            for (int i = 0; i < childrenTags.size(); i++) {
                parent.addView(nativeViewHierarchyManager.resolveView(childrenTags.getInt(i)));
            }
        });
    }
}
