// Stand-in for React Native (the host): only the members this project calls.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
