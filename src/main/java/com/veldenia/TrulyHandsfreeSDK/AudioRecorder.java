/*
 * Moves microphone audio from a dedicated capture thread to a consumer through a bounded queue. A
 * volatile flag plus the object's monitor form the handshake: startRecording sets the flag and
 * notifies the waiting task, and stopRecording clears it. The consumer drains the queue with
 * takeBuffer. When the queue is full it drops its oldest frame, so a slow consumer loses old audio
 * and capture never stalls.
 */
package com.veldenia.TrulyHandsfreeSDK;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the microphone for the recognizer and hands it over in buffers. run() is the recording
 * task: it waits for startRecording, reads 20 ms frames of 16-bit mono PCM until stopRecording,
 * then waits again.
 */
public class AudioRecorder implements Runnable {
    private static final String TAG = "AudioRecorder";
    /**
     * run computes the frame size from this field once, while each new AudioRecord reads it again,
     * so set it before the task starts.
     */
    public int sampleRate = 16000;
    // About 2 s of frames; when the recognizer falls behind, the oldest frame makes room.
    private final BlockingQueue<ByteBuffer> buffers = new LinkedBlockingQueue<>(100);
    private volatile boolean recording;

    @Override
    public void run() {
        // sampleRate / 50 samples is 20 ms, at 2 bytes per 16-bit sample. At 16000 Hz that is 320
        // samples, or 640 bytes.
        byte[] frame = new byte[sampleRate / 50 * 2];
        // The recorder's buffer holds at least one frame. If getMinBufferSize returns a negative
        // error code, the max falls back to frame.length.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frame.length);
        try {
            while (true) {
                synchronized (this) {
                    // The loop re-checks the flag, so a spurious wakeup goes back to waiting.
                    while (!recording) {
                        wait();
                    }
                }
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioRecord.startRecording();
                while (recording) {
                    int count = audioRecord.read(frame, 0, frame.length);
                    // A negative count is an error code. Ending the session releases the recorder,
                    // and the task then waits for the next startRecording.
                    if (count < 0) {
                        Log.e(TAG, "microphone read failed: " + count);
                        recording = false;
                    } else if (count > 0) {
                        // The bytes are copied because the next read reuses frame; count may be
                        // shorter than a full frame.
                        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(frame, count));
                        // offer fails only when 100 frames are already waiting; each poll drops
                        // the oldest frame, so the newest frame always gets in.
                        while (!buffers.offer(buffer)) {
                            buffers.poll();
                        }
                    }
                }
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "recording task ended");
        }
    }

    public synchronized void startRecording() {
        // Cleared before the flag is set, so frames left from the previous session are never
        // handed out.
        buffers.clear();
        recording = true;
        notifyAll();
    }

    /**
     * Not synchronized: the read loop sees the volatile write after its current read returns.
     */
    public void stopRecording() {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The next frame, waited for while recording; null once recording has stopped and none is left.
     */
    public ByteBuffer takeBuffer() throws InterruptedException {
        // Polls in 20 ms steps, about one frame each. While recording it keeps waiting. After a
        // stop it returns what is left, then null; for example, with 3 frames queued at stop,
        // three calls return frames and the fourth returns null.
        ByteBuffer buffer = buffers.poll(20, TimeUnit.MILLISECONDS);
        while (buffer == null && recording) {
            buffer = buffers.poll(20, TimeUnit.MILLISECONDS);
        }
        return buffer;
    }
}
