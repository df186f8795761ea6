/*
 * Runs Bluetooth Classic discovery and a single outgoing connection for headset devices, wrapping
 * each found or bonded BluetoothDevice in a BlePacketCodec that it hands to the registered
 * listeners. A scan starts in onHeadsetReady, which registers discoveryReceiver; the receiver
 * reports found and bonded devices and unregisters itself when discovery finishes. connect stores
 * the target as connectedDevice and runs ConnectTask off the main thread, and sendData writes
 * through that same device on the send executor. Incoming packets go through enqueuePacket into a
 * synchronized queue that the parse executor drains one packet per run, splitting each packet into
 * length-prefixed frames and either assembling a device-info response or passing the frames to
 * listeners.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SppManager extends LPAVSBTManager {

    public final static String TAG = SppManager.class.getSimpleName();

    /**
     * Cleared to null when the task finishes or is cancelled, so the next connect builds a fresh
     * one; an AsyncTask instance can run only once.
     */
    private ConnectTask connectTask;

    private boolean receiverRegistered;

    /**
     * connectStarted is true from the start of a connection task until it finishes or is
     * cancelled, so connect never executes a task twice.
     */
    private boolean connectStarted, autoConnect;

    // Added to on the Bluetooth thread, taken from on the parse executor.
    private List<byte[]> pendingPackets = Collections.synchronizedList(new ArrayList<byte[]>());

    private boolean scanCancelled;

    public SppManager(Context context, HfpLintener listener) {
        super(context, listener);
    }

    @Override
    protected void onHeadsetReady() {
        if (null == bluetoothAdapter) {
            return;
        }
        if(bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
            // Listeners still get onStopScan for the cancelled scan, followed by onStartScan when
            // the new one begins.
            scanCancelled = true;
        }
        // The receiver is registered once per scan; DISCOVERY_FINISHED unregisters it and clears
        // the flag, except the one that ends a scan cancelled here for a new one.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter discoveryFilter =
                    new IntentFilter();
            discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, discoveryFilter);
        }
        Log.i("SPP_TAG","start spp scan");
        // Discovery runs asynchronously; its results arrive only through discoveryReceiver
        // broadcasts.
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void stopScan() {
        if (null != bluetoothAdapter && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }


    @Override
    public void sendData(final byte[] data) {
        // The write runs on the send executor so the caller does not block; its result is only
        // logged, and false means connectedDevice is not a BlePacketCodec.
        AvsExecutors.getInstance().getSendExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = writeBytes(data, 0, false);
                Log.e("SPP_TAG","sendDataResult === "+success);
            }
        });
    }

    @Override
    public void connect(final BaseDevice device) {
        // The call is ignored without an adapter, for a null device, or for one already connected
        // or connecting; connectedDevice is set before the task starts because the background step
        // reads it there.
        if (null != bluetoothAdapter && device!=null && !device.isConnected() && !device.isConnecting()){
            Log.i("SPP_TAG","start spp connect");
            connectedDevice = device;
            setLpBleState(LpBleState.LP_BLE_STATE_CONNECTING);
            if (null == connectTask || connectTask.isCancelled()) {
                connectTask = new ConnectTask();
            }
            // A second connect while the task is running only updates connectedDevice and the
            // state; the running task picks up the new device only if it has not yet read
            // connectedDevice.
            if (!connectStarted) {
                connectStarted = true;
                // a Void[] is needed for the cast in doInBackground
                connectTask.execute(new Void[0]);
            }
        }
    }

    @Override
    public void disconnect(BaseDevice device) {
        // Acts on connectedDevice rather than the argument, and does nothing unless it is a
        // BlePacketCodec.
        if(connectedDevice!=null&& connectedDevice instanceof BlePacketCodec){
            BlePacketCodec bleDevice=(BlePacketCodec) connectedDevice;
            bleDevice.disconnect();
        }
    }


    void postStateChanged(final BlePacketCodec device) {
        if (null == device) return;
        // Always reports STATE_DISCONNECTED, holding the lock from getLocker while listeners run.
        synchronized (getLocker()) {
            notifyStateChanged(BaseDevice.STATE_DISCONNECTED, device);
        }
    }


    void notifyStateChanged(int what, BlePacketCodec device) {
        // Each listener receives connectedDevice; the state code and device arguments are not
        // passed on.
        for (DeviceListener listener : listeners) {
            listener.onStateChanged(connectedDevice);
        }
    }

    void handleRawData(BlePacketCodec device, byte[] data) {
    }


    void disconnectDevice(final BlePacketCodec device) {
        if (null == device) return;
        device.release();
    }

    void enqueuePacket(BlePacketCodec device, byte[] packet) {
        // Null packets and packets shorter than two bytes are dropped before the 0xFF 0xFF check;
        // the device argument is not used.
        if (null == packet || packet.length < 2) return;
        pendingPackets.add(packet);
        // Each enqueue schedules one parse run, so the queue starts moving again after an earlier
        // chain of runs emptied it and stopped.
        processNextPacket();
    }

    private void processNextPacket() {
        AvsExecutors.getInstance().getParseExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A run that finds the queue empty ends the chain without rescheduling.
                if (pendingPackets.isEmpty()) return;
                try {
                    // Removing index 0 keeps packets in arrival order.
                    byte[] data = pendingPackets.remove(0);
                    int offset = 0;

                    if (data[offset] == -1 && data[offset + 1] == -1) {
                        // 模组返回数据的第一字节为0xff 第二子节为0xff
                        for (DeviceListener listener : listeners) {
                            listener.onDataReceived(data);
                        }
                    } else {
                        // 有多条指令
                        while (offset + (data[offset + 2] & 0xFF) + 4 != data.length) {
                            // Byte 2 is the frame's length; a frame past the end drops the rest of
                            // the packet.
                            if (offset + (data[offset + 2] & 0xFF) + 4 >= data.length) {
                                // 指令数据有误
                                Log.e("AVS_TAG", "error data");
                                // The finally block still schedules the next packet after this
                                // early return.
                                return;
                            }
                            parseFrame(Arrays.copyOfRange(data, offset, offset + (data[offset + 2] & 0xFF) + 4));
                            offset = offset + (data[offset + 2] & 0xFF) + 4;
                        }
                        parseFrame(Arrays.copyOfRange(data, offset, offset + (data[offset + 2] & 0xFF) + 4));
                    }
                } catch (Exception e) {
                    // A packet too short to hold byte 2 at the current offset throws an index
                    // exception, which ends parsing of that packet only.
                    e.printStackTrace();
                } finally {
                    // Rescheduling here keeps the queue draining after a rejected packet or an
                    // exception.
                    processNextPacket();
                }
            }
        });
    }

    /**
     * Frames of a device-info response are collected, header included, until their byte count
     * reaches the expected total; all other frames go straight to listeners.
     */
    private void parseFrame(byte[] frame) {
        // a frame 00 80 xx xx 06 80 starts the device info response
        if (frame.length > 6 && frame[0] == 0 && frame[1] == -128 && frame[4] == 6 && frame[5] == -128) {
            // A new header restarts collection and discards any partial response.
            receivingDeviceInfo = true;
            receivedLength = 0;
            deviceInfoReady = false;
            deviceInfoBuilder = new StringBuilder();
            // Total info length is bytes 2 (low) and 3 (high) plus the 4 header bytes, e.g. 0x10
            // and 0x01 give 16 + 256 + 4 = 276.
            expectedLength = (frame[2] & 0xFF) + (frame[3] & 0xFF) * 256 + 4;
        }
        if (receivingDeviceInfo && deviceInfoBuilder != null) {
            for (int i = 0; i < frame.length; i++) {
                // Each byte is widened to a char with sign extension, so the builder holds one
                // char per received byte.
                deviceInfoBuilder.append(String.valueOf((char) frame[i]));
            }
            receivedLength += frame.length;
            // Only an exact match completes the response: the device is acknowledged with
            // DEVICE_INFO_RECEIVED, and each waiting callback is removed and given the parsed
            // information.
            if (receivedLength == expectedLength) {
                receivingDeviceInfo = false;
                deviceInfoReady = true;
                sendData(CommandCodes.DEVICE_INFO_RECEIVED);
                while (!infoCallbacks.isEmpty()) {
                    infoCallbacks.remove(0).onDeviceInfoReceived(parseDeviceInformation());
                }
            } else if (receivedLength > expectedLength) {
                // Overshooting ends collection with deviceInfoReady still false; only this last
                // frame reaches listeners, while earlier frames stay in the builder.
                receivingDeviceInfo = false;
                for (DeviceListener listener : listeners) {
                    listener.onDataReceived(frame);
                }
            }
        } else {
            for (DeviceListener listener : listeners) {
                listener.onDataReceived(frame);
            }
        }
    }

    // *********************************************************************************************
    // Broadcast Receiver
    // *********************************************************************************************

    private final BroadcastReceiver discoveryReceiver =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG, "action:" + action);
                    switch (action) {
                        case BluetoothDevice.ACTION_FOUND:
                            // When discovery finds a device
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            for (DeviceListener listener : listeners) {
                                // Each listener gets its own BlePacketCodec for the same device.
                                listener.onFound(new BlePacketCodec(SppManager.this, device));
                            }
                            break;
                        case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                            for (DeviceListener listener : listeners) {
                                listener.onStartScan();
                            }
                            if (null != bluetoothAdapter) {
                                // Bonded devices are reported at scan start as well, so paired
                                // headsets appear even if discovery does not find them.
                                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                                if (null == bondedDevices || bondedDevices.isEmpty()) {
                                    // Returning here ends the handler just as break would.
                                    return;
                                }
                                for (BluetoothDevice bondedDevice : bondedDevices) {
                                    for (DeviceListener listener : listeners) {
                                        listener.onFound(new BlePacketCodec(SppManager.this, bondedDevice));
                                    }
                                }
                            }
                            break;

                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                            if (scanCancelled) {
                                scanCancelled = false;
                            } else if (receiverRegistered) {
                                receiverRegistered = false;
                                SppManager.this.context.unregisterReceiver(discoveryReceiver);
                            }
                            // onStopScan is sent for every finish, including a scan ended by
                            // stopScan or cancelled by a new onHeadsetReady.
                            for (DeviceListener listener : listeners) {
                                listener.onStopScan();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Returns false without writing unless connectedDevice is a BlePacketCodec; retry and addr are
     * passed through unchanged.
     */
    private boolean writeBytes(byte[] data, int retry, boolean addr) {
        if (null == connectedDevice) {
            return false;
        }
        if (!(connectedDevice instanceof BlePacketCodec)) {
            return false;
        }
        BlePacketCodec bleDevice = (BlePacketCodec) connectedDevice;
        return bleDevice.write(data, retry, addr);
    }

    private class ConnectTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return connectInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the background step, whose result is always null.
            finishConnect((Void) o);
        }

        protected Void connectInBackground(Void... params) {
            connectStarted = true;
            // Discovery is cancelled before connecting because an active scan slows a Bluetooth
            // connection; this runs on the background thread.
            stopScan();
            if (connectedDevice!= null&&connectedDevice instanceof BlePacketCodec) {
                Log.i("SPP_TAG","spp connecting");
                BlePacketCodec bleDevice = (BlePacketCodec) connectedDevice;
                bleDevice.connect(autoConnect);
            }
            return null;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation resets the same state as completion, so a later connect can start a new
            // task.
            connectStarted = false;
            connectTask = null;
        }

        protected void finishConnect(Void aVoid) {
            super.onPostExecute(aVoid);
            connectStarted = false;
            connectTask = null;
        }
    }
}
