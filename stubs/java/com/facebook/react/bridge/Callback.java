package com.facebook.react.bridge;

/**
 * Stand-in for React Native's bridge (its native part does not load here): a JS callback.
 */
public interface Callback {
    void invoke(Object... args);
}
