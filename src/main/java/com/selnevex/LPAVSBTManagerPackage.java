/*
 * Lets a React Native host load the LPAVSBTManagerRN native module. The host calls
 * createNativeModules with its context and gets that single module back, and it gets no view
 * managers.
 */
package com.selnevex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers LPAVSBTManagerRN with the React host.
 */
public class LPAVSBTManagerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds a new module on each call, from the context the host passes in.
        return Collections.<NativeModule>singletonList(new LPAVSBTManagerRN(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
