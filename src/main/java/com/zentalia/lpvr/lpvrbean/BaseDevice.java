/*
 * Base for device types such as the RFCOMM headset: it wraps one BluetoothDevice and an int state
 * that subclasses change through setConnectionState.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;

/**
 * A headset as the managers see it: its Bluetooth device and its link state, 2561 disconnected,
 * 2562 connecting or 2563 connected.
 */
public class BaseDevice {
    public static final int STATE_DISCONNECTED = 2561;
    public static final int STATE_CONNECTING = 2562;
    public static final int STATE_CONNECTED = 2563;
    private final BluetoothDevice bluetoothDevice;
    /**
     * Starts at STATE_DISCONNECTED; setConnectionState accepts any int, and a value outside the
     * three constants makes both isConnected and isConnecting false.
     */
    private int connectionState = STATE_DISCONNECTED;

    public BaseDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getAddress() {
        // Throws NullPointerException when the object was built with a null device.
        return bluetoothDevice.getAddress();
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == STATE_CONNECTING;
    }
}
