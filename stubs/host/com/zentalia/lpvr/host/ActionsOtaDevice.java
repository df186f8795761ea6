package com.zentalia.lpvr.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.ota.updater.OTAUpdater;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the headset's Actions OTA updater, the device end of the Actions SDK stand-in's
 * custom-data protocol (described in OTAUpdater). The Headset offers its service to every GATT
 * connection, each its own copy, and it answers on the connection that wrote: it reports its
 * firmware version and module number, receives each part, checks its size and CRC-32, keeps the
 * parts that pass, says done at FINISH when no part is left open, and notes the reboot. Made
 * without a version, it answers the version request with no version.
 */
public class ActionsOtaDevice {
    public final String version;
    public final String module;
    /** The parts received intact, by partition id. */
    public final Map<Integer, byte[]> parts = new LinkedHashMap<>();
    public boolean rebooted;
    private ByteArrayOutputStream part;
    private int partId;
    private int partSize;

    public ActionsOtaDevice(String version, String module) {
        this.version = version;
        this.module = module;
    }

    /** Offers the custom-data service on a new GATT connection. */
    void serve(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(IBluzDevice.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(IBluzDevice.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(IBluzDevice.CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(IBluzDevice.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                byte[] answer = answer(value);
                if (answer != null && shadowOf(gatt).isConnected() && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        notify.getDescriptor(IBluzDevice.CONFIG).getValue())) {
                    notify.setValue(answer);
                    // The answer reaches the phone's callback from inside setValue, on the calling
                    // thread, before the write it answers has been sent; a device's notification
                    // only follows a completed write.
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, answer);
                }
                return super.setValue(value);
            }
        });
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
    }

    private synchronized byte[] answer(byte[] frame) {
        switch (frame[0]) {
            case OTAUpdater.VERSION:
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeByte(OTAUpdater.VERSION_INFO);
                    if (version != null) { // made without a version, it cannot report one
                        out.writeUTF(version);
                        out.writeUTF(module);
                    }
                    return bytes.toByteArray();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            case OTAUpdater.BEGIN:
                ByteBuffer begin = ByteBuffer.wrap(frame, 1, 5);
                partId = begin.get() & 0xFF;
                partSize = begin.getInt();
                part = new ByteArrayOutputStream();
                return ack(frame, 0);
            case OTAUpdater.DATA:
                if (part == null || part.size() + frame.length - 1 > partSize) {
                    return ack(frame, 1);
                }
                part.write(frame, 1, frame.length - 1);
                return ack(frame, 0);
            case OTAUpdater.END:
                CRC32 crc = new CRC32();
                byte[] data = part == null ? new byte[0] : part.toByteArray();
                crc.update(data);
                boolean intact = part != null && data.length == partSize && (int) crc.getValue() == ByteBuffer.wrap(frame, 1, 4).getInt();
                part = null;
                if (intact) {
                    parts.put(partId, data);
                }
                return ack(frame, intact ? 0 : 4);
            case OTAUpdater.FINISH:
                return ack(frame, part == null && !parts.isEmpty() ? 0 : 2);
            case OTAUpdater.REBOOT:
                // A reboot here only sets the flag: the GATT link stays up, the parts received
                // stay kept and nothing restarts, whereas a rebooting headset drops its
                // connection.
                rebooted = true;
                return null;
            default:
                return ack(frame, 153);
        }
    }

    private static byte[] ack(byte[] frame, int status) {
        return new byte[]{OTAUpdater.ACK, frame[0], (byte) status};
    }
}
