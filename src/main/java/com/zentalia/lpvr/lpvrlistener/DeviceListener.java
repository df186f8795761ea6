/*
 * An abstract class rather than an interface, so a listener overrides only the events it needs;
 * found and state events pass the BaseDevice, and received data arrives as a byte array.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * Headset link events. Each method does nothing until a listener overrides it.
 */
public abstract class DeviceListener {
    public void onStartScan() {
    }

    public void onStopScan() {
    }

    public void onFound(BaseDevice device) {
    }

    public void onStateChanged(BaseDevice device) {
    }

    public void onDataReceived(byte[] data) {
    }
}
