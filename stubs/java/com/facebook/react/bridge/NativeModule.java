// Stand-in for React Native (the host): only the members this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
