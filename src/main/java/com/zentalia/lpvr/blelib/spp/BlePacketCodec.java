/*
 * Drives an RFCOMM link to one headset. connect opens the socket, starts a reader thread that
 * passes each read to SppManager.enqueuePacket, and announces each state through the manager.
 * write reads the current output stream on every try, so a close on another thread makes later
 * tries return false. close is the one place that clears socket and output, and its boolean result
 * lets disconnect report a loss once, even when the reader thread and a caller both call it.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.zentalia.lpvr.blelib.ble.BleUuids;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The headset over RFCOMM (service BleUuids.fixedUuidString): connects, reads its packets on its
 * own thread for the SppManager, writes frames, and reports its state changes through the manager.
 */
public class BlePacketCodec extends BaseDevice {
    /**
     * Receives both the packets and the state notices; it is fixed for this object's life.
     */
    private final SppManager manager;
    /**
     * Guarded by this object's lock: connect sets it and close clears it, so close can reach the
     * socket even while connect is still blocking.
     */
    private BluetoothSocket socket;
    /**
     * Volatile, so write on any thread sees the stream that connect set, or the null that close
     * set, without taking the lock.
     */
    private volatile OutputStream output;

    public BlePacketCodec(SppManager manager, BluetoothDevice device) {
        super(device);
        this.manager = manager;
    }

    /**
     * Blocks until the socket is connected or has failed, so it runs off the main thread (the
     * manager's ConnectTask). Each packet read is handed to manager.enqueuePacket; when the stream
     * ends the link is reported lost. autoConnect has no meaning for RFCOMM.
     */
    public void connect(boolean autoConnect) {
        setConnectionState(STATE_CONNECTING);
        manager.notifyStateChanged(STATE_CONNECTING, this);
        final InputStream input;
        try {
            // The socket is stored under the lock before the blocking connect, so a close from
            // another thread can close it and make connect throw.
            BluetoothSocket rfcomm = getBluetoothDevice().createRfcommSocketToServiceRecord(UUID.fromString(BleUuids.fixedUuidString));
            synchronized (this) {
                socket = rfcomm;
            }
            rfcomm.connect();
            input = rfcomm.getInputStream();
            output = rfcomm.getOutputStream();
        } catch (IOException e) {
            // On failure the half-made socket is closed and the loss is reported, so listeners see
            // CONNECTING followed by DISCONNECTED.
            Log.e("SPP_TAG", "spp connect failed: " + e);
            close();
            reportDisconnected();
            return;
        }
        // The state becomes connected before the reader starts, but listeners hear of it only
        // after the thread is running, so early packets can reach the manager first.
        setConnectionState(STATE_CONNECTED);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer is reused across reads, and each packet is a copy of just count
                // bytes; for example, a 20-byte read hands on a 20-byte array that the next read
                // cannot overwrite.
                byte[] buffer = new byte[1024];
                try {
                    // read returns -1 at end of stream, which ends the loop just as an IOException
                    // from a closed socket does.
                    for (int count; (count = input.read(buffer)) > 0; ) {
                        manager.enqueuePacket(BlePacketCodec.this, Arrays.copyOf(buffer, count));
                    }
                } catch (IOException e) {
                    Log.e("SPP_TAG", "spp read ended: " + e);
                }
                // However the stream ended, disconnect reports the loss only if close still held a
                // socket, so a link already closed by disconnect or release is not reported twice.
                disconnect();
            }
        }, "spp-read").start();
        manager.setLpBleState(LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED);
        manager.notifyStateChanged(STATE_CONNECTED, this);
    }

    /**
     * Writes one frame, trying again up to retry more times; false when not connected or every try
     * failed. addr is not used.
     */
    public boolean write(byte[] data, int retry, boolean addr) {
        // A retry of 0 makes one try and a retry of 2 makes up to three; a link that closes
        // between tries ends the loop with false.
        for (int i = 0; i <= retry; i++) {
            OutputStream out = output;
            if (out == null) {
                return false;
            }
            try {
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                Log.e("SPP_TAG", "spp write failed: " + e);
            }
        }
        return false;
    }

    /** Closes the link and tells the listeners; nothing when it is already closed. */
    public void disconnect() {
        if (close()) {
            reportDisconnected();
        }
    }

    /** Closes the link without telling anyone. */
    public void release() {
        close();
        // The state is marked disconnected even when close found no socket.
        setConnectionState(STATE_DISCONNECTED);
    }

    /**
     * output is cleared first so that new writes fail at once; the result is true only when a
     * socket was held, so a second call does nothing and returns false.
     */
    private synchronized boolean close() {
        output = null;
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("SPP_TAG", "spp close failed: " + e);
        }
        // The socket is cleared even when its close threw.
        socket = null;
        return true;
    }

    private void reportDisconnected() {
        setConnectionState(STATE_DISCONNECTED);
        manager.setLpBleState(LPAVSBTManager.LpBleState.LP_BLE_STATE_NOT_CONNECTED);
        manager.postStateChanged(this);
    }
}
