package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's bridge: the JS module that receives device events.
 */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
