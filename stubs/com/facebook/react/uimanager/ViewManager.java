// Stand-in for React Native's ViewManager: creates views, tags them, and applies props through @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public T createView(int reactTag, ThemedReactContext reactContext) {
        // No event emitters are added here, whereas React Native's view creation also calls the
        // manager's addEventEmitters.
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** A prop given as null is reset: primitives get the setter's default, objects null. */
    public void updateProperties(T view, ReadableMap props) {
        // React Native follows the prop setters with onAfterUpdateTransaction, and this stub has
        // no such step.
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp annotation = method.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop.getKey())) {
                    Object value = prop.getValue();
                    Class<?> type = method.getParameterTypes()[1];
                    if (type == boolean.class) {
                        value = value == null ? annotation.defaultBoolean() : value;
                    } else if (type == int.class) {
                        value = value == null ? annotation.defaultInt() : ((Number) value).intValue();
                    }
                    try {
                        method.invoke(this, view, value);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("Error while updating prop " + prop.getKey(), e);
                    }
                }
            }
        }
    }
}
