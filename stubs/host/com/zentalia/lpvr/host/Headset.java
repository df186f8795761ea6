package com.zentalia.lpvr.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.lpvr.blelib.ble.BleUuids;
import com.zentalia.lpvr.blelib.command.CommandCodes;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the voice headset, the device itself, over Robolectric's Bluetooth shadows. It is
 * the phone's connected hands-free headset (the HEADSET profile proxy lists it), advertises its MAC
 * in its BLE scan record, serves one BleUuids service family over GATT (the family's write
 * characteristic and notify characteristics with their 2902 descriptor), records every frame the
 * phone writes while the link is up and sends frames to the phone as notifications. Asked to
 * stream (START_AUDIO, START_AUDIO_BES or TALK_REQUEST written), it streams the speech given to
 * speak() as audio packets FF FF seq audio..., encoded by HeadsetCodec (raw PCM after CLOSE_OPUS).
 * Connected to the phone, it also offers its RFCOMM service (HeadsetRfcomm): once the phone opens
 * it, frames go both ways over the socket in place of GATT, and START_AUDIO_SPP or TALK_KEY_SPP
 * written starts the stream too, each audio packet sent after the phone's PACKET_ACK for the last.
 * It can refuse its next GATT connection, which then fails before it comes up.
 */
public class Headset implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /** Notification payload under the MTU of 185 the phone asks for (less the 3-byte ATT header). */
    public static final int PAYLOAD = 182;
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothGattService service;
    private final List<BluetoothGattCharacteristic> notify = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    /** The headset's Actions OTA updater, offered to every GATT connection when set. */
    public ActionsOtaDevice ota;
    private final boolean sbc;
    private volatile short[] speech;
    private volatile boolean raw;
    private volatile List<byte[]> frames = new ArrayList<>();
    private volatile int packets;
    private HeadsetRfcomm rfcomm;
    private boolean refuse;

    /** family: the BleUuids service index (0 actions, 1 bes, 2 sbc). */
    public Headset(String address, int family, int notifyCount) {
        device = adapter.getRemoteDevice(address);
        sbc = family == 2;
        service = new BluetoothGattService(BleUuids.getServiceUuids()[family], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.getCharacteristicUuids()[family],
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // the phone puts each frame here before it writes it
                if (connected()) {
                    received(value);
                }
                return super.setValue(value);
            }
        });
        for (int i = 0; i < notifyCount; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(String.format("0000ffd%d-0000-1000-8000-00805f9b34fb", i)),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.getNotifyDescriptorUuid(),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            notify.add(characteristic);
        }
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /**
     * Connects to the phone as a hands-free headset: the HEADSET proxy lists it and the system
     * broadcasts the new connection.
     */
    public void connectToPhone(Context context) {
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        rfcomm = new HeadsetRfcomm(this, device);
    }

    /** Flags, then manufacturer data holding the MAC; its hex text carries the MAC without colons. */
    public byte[] scanRecord() {
        byte[] record = {2, 0x01, 0x06, 9, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0};
        String[] mac = device.getAddress().split(":");
        for (int i = 0; i < mac.length; i++) {
            record[7 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        return record;
    }

    /** One advertisement heard by every running LE scan; false when nothing scans. */
    public boolean advertise() {
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -50, scanRecord());
        }
        return !scans.isEmpty();
    }

    /** A GATT connection from the phone: the service is offered and the link comes up shortly. */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        if (ota != null) {
            ota.serve(newGatt);
        }
        for (BluetoothGattCharacteristic characteristic : notify) {
            shadow.allowCharacteristicNotification(characteristic);
            // The phone is taken to have enabled a characteristic once this descriptor's value is
            // set to enable, without a descriptor write reaching the headset as on a real link.
            characteristic.getDescriptor(BleUuids.getNotifyDescriptorUuid())
                    .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt = newGatt;
        final boolean refused = refuse;
        refuse = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (refused) {
                    shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    shadow.notifyConnection(device.getAddress());
                }
            }
        });
    }

    /** The next GATT connection fails before it comes up (status 133), as a busy radio's does. */
    public void refuseOnce() {
        refuse = true;
    }

    /** The GATT or RFCOMM link is up. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() || rfcomm != null && rfcomm.up();
    }

    /** The GATT connections the phone has opened to it. */
    public List<BluetoothGatt> connections() {
        return shadowOf(device).getBluetoothGatts();
    }

    /** The link is lost (out of range, powered off). */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Notify characteristics the phone has enabled (2902 descriptor written). */
    public int notifying() {
        int count = 0;
        for (BluetoothGattCharacteristic characteristic : notify) {
            count += enabled(characteristic) ? 1 : 0;
        }
        return count;
    }

    private boolean enabled(BluetoothGattCharacteristic characteristic) {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(BleUuids.getNotifyDescriptorUuid()).getValue());
    }

    /**
     * Sends a frame as notifications of at most PAYLOAD bytes on the first enabled notify
     * characteristic, on the calling thread, one frame at a time as a link delivers them; false
     * when the link is down or nothing is enabled. Over RFCOMM the frame is written as one packet.
     */
    public synchronized boolean send(byte[] frame) {
        if (rfcomm != null && rfcomm.up()) {
            return rfcomm.send(frame);
        }
        for (BluetoothGattCharacteristic characteristic : notify) {
            if (connected() && enabled(characteristic)) {
                for (int at = 0; at < frame.length; at += PAYLOAD) {
                    byte[] part = Arrays.copyOfRange(frame, at, Math.min(frame.length, at + PAYLOAD));
                    characteristic.setValue(part);
                    // The phone's callback runs here on the sender's thread (the stream thread
                    // while streaming), not on a Bluetooth binder thread as with a device.
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, part);
                }
                return true;
            }
        }
        return false;
    }

    /** The headset's device information frame: 00 80 len len 06 80 json, len counting 06 80 on. */
    public static byte[] infoFrame(String json) throws Exception {
        byte[] body = json.getBytes("UTF-8");
        byte[] frame = new byte[6 + body.length];
        frame[1] = (byte) 0x80;
        frame[2] = (byte) (body.length + 2);
        frame[3] = (byte) ((body.length + 2) >> 8);
        frame[4] = 0x06;
        frame[5] = (byte) 0x80;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    /** The speech (16 kHz mono) to stream when the phone next asks for audio. */
    public void speak(short[] pcm) {
        speech = pcm;
    }

    /** The 40-byte frames of the last speech streamed encoded. */
    public List<byte[]> frames() {
        return frames;
    }

    /** The audio packets of the last speech streamed. */
    public int packets() {
        return packets;
    }

    /** A frame the phone wrote. */
    void received(byte[] frame) {
        synchronized (written) {
            written.add(frame.clone());
            heard(frame);
        }
    }

    private void heard(byte[] frame) {
        if (Arrays.equals(frame, CommandCodes.CLOSE_OPUS) || Arrays.equals(frame, CommandCodes.OPEN_OPUS)) {
            raw = frame[0] == CommandCodes.CLOSE_OPUS[0];
        } else if (speech != null && (Arrays.equals(frame, CommandCodes.START_AUDIO)
                || Arrays.equals(frame, CommandCodes.START_AUDIO_BES) || Arrays.equals(frame, CommandCodes.TALK_REQUEST)
                || Arrays.equals(frame, CommandCodes.START_AUDIO_SPP) || Arrays.equals(frame, CommandCodes.TALK_KEY_SPP))) {
            final short[] pcm = speech;
            speech = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stream(pcm);
                }
            }).start();
        }
    }

    /** Packets of 7 to 156 audio bytes, so frames are split across packets at varying points. */
    private void stream(short[] pcm) {
        try {
            frames = raw ? new ArrayList<byte[]>() : HeadsetCodec.encode(sbc, pcm);
            byte[] audio = raw ? HeadsetCodec.bytes(pcm) : new byte[frames.size() * 40];
            for (int i = 0; i < frames.size(); i++) {
                System.arraycopy(frames.get(i), 0, audio, i * 40, 40);
            }
            for (int at = 0, seq = 0; at < audio.length; seq++) {
                int size = Math.min(audio.length - at, 7 + seq * 37 % 150);
                byte[] packet = new byte[3 + size];
                packet[0] = packet[1] = (byte) 0xFF;
                packet[2] = (byte) seq;
                System.arraycopy(audio, at, packet, 3, size);
                at += size;
                packets = seq + 1;
                send(packet);
                // A fixed 5 ms pause between packets, rather than the pacing of a radio link.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every frame the phone has written, in order. */
    public List<byte[]> written() {
        synchronized (written) {
            return new ArrayList<>(written);
        }
    }

    /** Waits up to 10 s (real time) for the phone to write this frame. */
    public boolean awaitWritten(byte[] frame) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (byte[] each : written()) {
                if (Arrays.equals(each, frame)) {
                    return true;
                }
            }
        }
        return false;
    }
}
