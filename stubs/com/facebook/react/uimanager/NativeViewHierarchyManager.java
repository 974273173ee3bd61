// Stand-in for React Native's NativeViewHierarchyManager: the native views by React tag.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

public class NativeViewHierarchyManager {
    private final SparseArray<View> views = new SparseArray<>();

    void addView(int tag, View view) {
        views.put(tag, view);
    }

    void removeView(int tag) {
        views.remove(tag);
    }

    /** The view with the tag, or null when there is none. */
    public View resolveView(int tag) {
        // React Native's version throws here instead of returning null.
        return views.get(tag);
    }
}
