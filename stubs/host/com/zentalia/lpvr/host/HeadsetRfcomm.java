package com.zentalia.lpvr.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zentalia.lpvr.blelib.ble.BleUuids;
import com.zentalia.lpvr.blelib.command.CommandCodes;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in headset's RFCOMM end (part of the device stand-in), on Robolectric's shadow socket:
 * Robolectric gives every createRfcommSocketToServiceRecord the same socket, so the headset takes
 * the one the phone connects. Once the phone has connected, one thread (a pipe needs a live
 * writer) reads the frames the phone writes ([command, direction, length, 0, payload]) for the
 * headset and writes the headset's packets, each audio packet only after the phone's PACKET_ACK
 * for the one before. When the phone closes the socket it closes its end, which ends the phone's
 * read. A phone that opens no RFCOMM link within 30 s is no longer waited for.
 */
final class HeadsetRfcomm implements Runnable {
    private final Headset headset;
    private final BluetoothSocket socket;
    private final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private final Semaphore acks = new Semaphore(0);
    private volatile boolean up;

    HeadsetRfcomm(Headset headset, BluetoothDevice device) {
        this.headset = headset;
        try {
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BleUuids.fixedUuidString));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(this, "headset-rfcomm");
        thread.setDaemon(true);
        thread.start();
    }

    boolean up() {
        return up;
    }

    /** Queues a packet for the phone; an audio packet then waits (5 s at most) for its PACKET_ACK. */
    boolean send(byte[] packet) {
        out.add(packet.clone());
        try {
            if (packet[0] == (byte) 0xFF && !acks.tryAcquire(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("no PACKET_ACK");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public void run() {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        OutputStream feeder = shadow.getInputStreamFeeder();
        try {
            for (long end = System.currentTimeMillis() + 30000; !socket.isConnected(); Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
            }
            up = true;
            DataInputStream in = new DataInputStream(shadow.getOutputStreamSink());
            while (socket.isConnected()) {
                byte[] packet = out.poll(1, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    feeder.write(packet);
                    feeder.flush();
                }
                while (in.available() >= 4) {
                    byte[] frame = new byte[4];
                    in.readFully(frame);
                    frame = Arrays.copyOf(frame, 4 + (frame[2] & 0xFF));
                    in.readFully(frame, 4, frame.length - 4);
                    if (Arrays.equals(frame, CommandCodes.PACKET_ACK)) {
                        acks.release();
                    }
                    headset.received(frame);
                }
            }
            feeder.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            up = false;
        }
    }
}
