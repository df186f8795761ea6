package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the Actions OTA SDK's device link (not served by any registry).
 */
public class IBluzDevice {
    private OnConnectionListener connectionListener;

    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    public void connect(BluetoothDevice device) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void disconnect(BluetoothDevice device) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }
}
