package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for React Native's bridge: the app context the modules run in.
 */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
    }

    public boolean hasActiveCatalystInstance() {
        return false;
    }

    public <T> T getJSModule(Class<T> type) {
        throw new UnsupportedOperationException("React Native: issue 12");
    }
}
