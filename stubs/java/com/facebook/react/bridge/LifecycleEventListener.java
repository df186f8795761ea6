package com.facebook.react.bridge;

/**
 * Stand-in for React Native's bridge: the host activity's lifecycle.
 */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
