// Stand-in for React Native's ReactApplication (react-android is an AAR with native libraries).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
