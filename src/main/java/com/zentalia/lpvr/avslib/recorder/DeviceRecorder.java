/*
 * Buffers decoded PCM in memory between a writer and a reader; every method locks the same
 * instance, so a read never sees half of a write.
 */
package com.zentalia.lpvr.avslib.recorder;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Holds the PCM decoded from the headset's audio packets until the request body reads it.
 */
public class DeviceRecorder {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public DeviceRecorder(Context context) {
    }

    /**
     * Starts a new capture: audio left from the previous one is dropped.
     */
    public synchronized void start() {
        pending.reset();
    }

    public synchronized void write(byte[] pcm) {
        pending.write(pcm, 0, pcm.length);
    }

    /**
     * Everything written since the last read; empty when nothing waits.
     */
    public synchronized byte[] read() {
        // The copy and the reset happen inside one lock, so each byte is returned by exactly one
        // read, and anything written after that goes to the next read.
        byte[] pcm = pending.toByteArray();
        pending.reset();
        return pcm;
    }
}
