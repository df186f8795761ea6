package com.actions.ibluz.ota.updater;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.zip.CRC32;

/**
 * Stand-in for the Actions OTA SDK's updater (not served by any registry). It speaks the
 * stand-in's own custom-data protocol, one command byte first, numbers big-endian:
 * phone to device VERSION (0x01), BEGIN (0x02, part id, part size int), DATA (0x03, up to CHUNK
 * bytes of the part), END (0x04, CRC-32 of the part as int), FINISH (0x05) and REBOOT (0x06);
 * device to phone VERSION_INFO (0x81, file version and module number, each as writeUTF) and ACK
 * (0x82, the command acknowledged, status: 0 or an error code). Each frame of an update waits for
 * its ACK; DATA acknowledgements give the progress in bytes and FINISH's the completion.
 */
public class OTAUpdater {
    public static final byte VERSION = 0x01, BEGIN = 0x02, DATA = 0x03, END = 0x04, FINISH = 0x05, REBOOT = 0x06;
    public static final byte VERSION_INFO = (byte) 0x81, ACK = (byte) 0x82;
    public static final int CHUNK = 128;
    private final OnSendOtaDataListener sender;
    private final LinkedList<byte[]> frames = new LinkedList<>();
    private OnCheckFirmwareListener versionListener;
    private Update update;
    private int acknowledged;
    private int total;

    public OTAUpdater(Context context, OnSendOtaDataListener sender) {
        this.sender = sender;
    }

    public void onReceive(byte[] data) {
        if (data.length > 0 && data[0] == VERSION_INFO && versionListener != null) {
            OnCheckFirmwareListener listener = versionListener;
            versionListener = null;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
                listener.onCheckFWVersionSuccess(in.readUTF(), in.readUTF());
            } catch (IOException e) {
                listener.onCheckFWVersionError(153);
            }
        } else if (data.length > 2 && data[0] == ACK && update != null && !frames.isEmpty() && frames.getFirst()[0] == data[1]) {
            onAcknowledged(frames.removeFirst(), data[2] & 0xFF);
        }
    }

    private void onAcknowledged(byte[] frame, int status) {
        OnUpdateListener listener = update.listener;
        if (status != 0) {
            suspendUpdate();
            listener.onUpdateError(status);
            return;
        }
        if (frame[0] == DATA) {
            acknowledged += frame.length - 1;
            listener.onUpdateProgress(acknowledged, total);
        }
        if (update == null) {
            return; // suspended by the listener
        }
        if (frames.isEmpty()) {
            update = null;
            listener.onUpdateComplete();
        } else {
            sender.onSend(frames.getFirst());
        }
    }

    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        versionListener = listener;
        sender.onSend(new byte[]{VERSION});
    }

    public void startUpdate(Update update) {
        frames.clear();
        acknowledged = 0;
        total = 0;
        for (Update.Part part : update.parts) {
            int size = part.data.length;
            frames.add(ByteBuffer.allocate(6).put(BEGIN).put((byte) part.id).putInt(size).array());
            for (int at = 0; at < size; at += CHUNK) {
                byte[] frame = new byte[1 + Math.min(CHUNK, size - at)];
                frame[0] = DATA;
                System.arraycopy(part.data, at, frame, 1, frame.length - 1);
                frames.add(frame);
            }
            CRC32 crc = new CRC32();
            crc.update(part.data);
            frames.add(ByteBuffer.allocate(5).put(END).putInt((int) crc.getValue()).array());
            total += size;
        }
        frames.add(new byte[]{FINISH});
        this.update = update;
        sender.onSend(frames.getFirst());
    }

    /** Sends nothing more; answers still on their way are ignored. */
    public void suspendUpdate() {
        update = null;
        frames.clear();
    }

    public void confirmUpdateAndReboot() {
        sender.onSend(new byte[]{REBOOT});
    }

    public void release() {
        suspendUpdate();
        versionListener = null;
    }
}
