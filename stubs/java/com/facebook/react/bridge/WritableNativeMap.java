package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's bridge: a map handed to JS.
 */
public class WritableNativeMap extends HashMap<String, Object> {
    public void putString(String key, String value) {
        put(key, value);
    }
}
