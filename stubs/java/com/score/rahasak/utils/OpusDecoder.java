package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * Stand-in for the native Opus decoder library the SDK links (not served by any registry). It
 * decodes for real through the served pure-Java Opus codec (concentus): a(rate, channels,
 * frameSize) sets up, a(frame, pcm) decodes one frame and returns the samples per channel.
 */
public class OpusDecoder {
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private int frameSize;

    public int a(int sampleRate, int channels, int frameSize) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
            this.frameSize = frameSize;
            return 0;
        } catch (OpusException e) {
            return -1;
        }
    }

    public int a(byte[] frame, short[] pcm) {
        try {
            return decoder.decode(frame, 0, frame.length, pcm, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
    }
}
