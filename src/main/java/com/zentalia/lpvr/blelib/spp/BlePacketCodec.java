package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * The headset over RFCOMM: connects, reads its packets for the SppManager, and writes frames.
 */
public class BlePacketCodec extends BaseDevice {
    private final SppManager manager;

    public BlePacketCodec(SppManager manager, BluetoothDevice device) {
        super(device);
        this.manager = manager;
    }

    public void connect(boolean autoConnect) {
        throw new UnsupportedOperationException("SPP: issue 9");
    }

    public boolean write(byte[] data, int retry, boolean addr) {
        throw new UnsupportedOperationException("SPP: issue 9");
    }

    public void disconnect() {
        throw new UnsupportedOperationException("SPP: issue 9");
    }

    public void release() {
        throw new UnsupportedOperationException("SPP: issue 9");
    }
}
