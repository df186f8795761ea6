package com.facebook.react.bridge;

/**
 * Stand-in for React Native's bridge: a native module, known to JS by its name.
 */
public interface NativeModule {
    String getName();
}
