package com.veldenia.TrulyHandsfreeSDK;

import java.nio.ByteBuffer;

/**
 * Records the microphone for the recognizer and hands it over in buffers.
 */
public class AudioRecorder implements Runnable {
    public int sampleRate = 16000;

    @Override
    public void run() {
        throw new UnsupportedOperationException("wake word: issue 10");
    }

    public void startRecording() {
        throw new UnsupportedOperationException("wake word: issue 10");
    }

    public void stopRecording() {
        throw new UnsupportedOperationException("wake word: issue 10");
    }

    public boolean isRecording() {
        return false;
    }

    public ByteBuffer takeBuffer() throws InterruptedException {
        throw new UnsupportedOperationException("wake word: issue 10");
    }
}
