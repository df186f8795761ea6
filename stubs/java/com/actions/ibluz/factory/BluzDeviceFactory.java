package com.actions.ibluz.factory;

import android.content.Context;

/**
 * Stand-in for the Actions OTA SDK's device factory (not served by any registry): every type gets
 * the BLE link, the only one its callers ask for.
 */
public class BluzDeviceFactory {
    public static IBluzDevice getDevice(Context context, String type) {
        return new IBluzDevice(context);
    }
}
