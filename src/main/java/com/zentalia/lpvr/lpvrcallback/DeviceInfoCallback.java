/*
 * Has a single method, so a lambda can implement it; implementations must handle a null argument.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.DeviceInformation;

/**
 * Receives the headset's device information once it has arrived; null when the protocol has none.
 */
public interface DeviceInfoCallback {
    void onDeviceInfoReceived(DeviceInformation information);
}
