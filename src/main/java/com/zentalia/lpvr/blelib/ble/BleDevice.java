/*
 * Wraps a platform BluetoothDevice as a BaseDevice, so BleManager's instanceof checks can treat
 * the device as a BLE link.
 */
package com.zentalia.lpvr.blelib.ble;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

public class BleDevice extends BaseDevice {
    public static final String SIMPLE_NAME = BleDevice.class.getSimpleName();
    private boolean enabled = false;

    public BleDevice(BluetoothDevice device) {
        super(device);
    }

}
