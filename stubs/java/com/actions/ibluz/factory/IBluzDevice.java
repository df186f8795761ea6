package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.manager.BluzManagerData;

import java.util.UUID;

/**
 * Stand-in for the Actions OTA SDK's device link (not served by any registry). The BLE link is a
 * GATT connection to the device's custom-data service: custom data is written to its WRITE
 * characteristic and the device answers by notifications of its NOTIFY characteristic. Connection
 * events and the device's answers are handed on on the main thread.
 */
public class IBluzDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnConnectionListener connectionListener;
    private BluzManagerData.OnCustomDataListener dataListener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;

    IBluzDevice(Context context) {
        this.context = context;
    }

    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    public void connect(BluetoothDevice device) {
        gatt = device.connectGatt(context, false, callback);
    }

    public void disconnect(BluetoothDevice device) {
        if (gatt != null && gatt.getDevice().equals(device)) {
            gatt.disconnect();
        }
    }

    /** Writes custom data to the device; false when the link is not up. */
    public boolean send(byte[] data) {
        if (gatt == null || write == null) {
            return false;
        }
        write.setValue(data);
        return gatt.writeCharacteristic(write);
    }

    public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
        dataListener = listener;
    }

    private void report(final boolean connected, final BluetoothDevice device) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListener == null) {
                    return;
                }
                if (connected) {
                    connectionListener.onConnected(device);
                } else {
                    connectionListener.onDisconnected(device);
                }
            }
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.requestMtu(185);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                write = null;
                report(false, g.getDevice());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            write = g.getService(SERVICE).getCharacteristic(WRITE);
            report(true, g.getDevice());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue().clone();
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (dataListener != null) {
                        dataListener.onReady(data);
                    }
                }
            });
        }
    };

    public interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }
}
