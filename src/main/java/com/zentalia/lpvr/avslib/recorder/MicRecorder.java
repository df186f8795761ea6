/*
 * Opens an AudioRecord on start, pulls whatever samples are available on each read and releases
 * the recorder on stop. All three methods share the one audioRecord field under the instance lock,
 * so a read cannot race with stop.
 */
package com.zentalia.lpvr.avslib.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The phone's microphone (or the headset's over SCO when it is routed) at 16 kHz mono 16-bit.
 */
public class MicRecorder {
    private static final int SAMPLE_RATE = 16000;
    /**
     * The buffer is the platform minimum for this format, but never less than 640 bytes, which at
     * 16 kHz 16-bit mono is 20 ms of audio (16000 samples/s × 2 bytes × 0.02 s).
     */
    private final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 640);
    private AudioRecord audioRecord;

    public MicRecorder(Context context) {
    }

    public synchronized void start() {
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
    }

    public synchronized void stop() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            // Clearing the field makes later reads return null and turns a second stop into a
            // no-op.
            audioRecord = null;
        }
    }

    /**
     * The samples read now, or null when none are ready or the recorder is stopped.
     */
    public synchronized byte[] read() {
        if (audioRecord == null) {
            return null;
        }
        byte[] buffer = new byte[bufferSize];
        int count = audioRecord.read(buffer, 0, buffer.length);
        if (count <= 0) {
            return null;
        }
        // Only the bytes actually read are copied, so a short read of 320 bytes gives a 320-byte
        // array, not the whole buffer.
        byte[] pcm = new byte[count];
        System.arraycopy(buffer, 0, pcm, 0, count);
        return pcm;
    }
}
