package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's bridge: the app context the modules run in. Its JS side records the
 * device events emitted to it ({event name, data}) and the arguments native code passes to its
 * callbacks; the host sets the catalyst instance active or not and resumes the lifecycle listeners.
 */
public class ReactApplicationContext extends ContextWrapper {
    public final List<Object[]> jsEvents = new ArrayList<>();
    public final List<Object[]> jsAnswers = new ArrayList<>();
    private final List<LifecycleEventListener> lifecycleListeners = new ArrayList<>();
    private volatile boolean catalystActive;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    /** The host activity resumed. */
    public void onHostResume() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void setCatalystInstanceActive(boolean active) {
        catalystActive = active;
    }

    public boolean hasActiveCatalystInstance() {
        return catalystActive;
    }

    /** A callback from JS, recording what it is invoked with. */
    public Callback jsCallback() {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                synchronized (jsAnswers) {
                    jsAnswers.add(args);
                }
            }
        };
    }

    public <T> T getJSModule(Class<T> type) {
        if (!catalystActive) {
            throw new IllegalStateException("JS module called before the catalyst instance is active");
        }
        // Only the device event emitter is served, and its events stay in jsEvents, unlike React
        // Native, which returns any registered JS module and sends the events on to JS.
        if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JS module " + type.getName());
        }
        return type.cast(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                synchronized (jsEvents) {
                    jsEvents.add(new Object[]{eventName, data});
                }
            }
        });
    }
}
