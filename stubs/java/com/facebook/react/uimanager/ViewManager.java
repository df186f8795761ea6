package com.facebook.react.uimanager;

/**
 * Stand-in for React Native's bridge: a native view offered to JS (this SDK offers none).
 */
public abstract class ViewManager {
}
