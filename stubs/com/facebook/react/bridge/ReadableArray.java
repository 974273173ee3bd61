// Stand-in for React Native's ReadableArray (here backed by a plain Java list, see Arguments).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    String getString(int index);

    int getInt(int index);

    ArrayList<Object> toArrayList();
}
