// Stand-in for React Native's ReadableMap (here backed by a plain Java map, see Arguments).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
