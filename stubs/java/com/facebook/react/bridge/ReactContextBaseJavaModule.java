package com.facebook.react.bridge;

import java.util.Map;

/**
 * Stand-in for React Native's bridge: a native module with its context.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * The context is dropped here, unlike React Native, whose module keeps it for
     * getReactApplicationContext.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext context) {
    }

    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }
}
