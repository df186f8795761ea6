package com.zentalia.lpvr.host;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in headset's voice encoder (part of the device stand-in): 16 kHz mono PCM into the
 * 40-byte frames its family streams. Actions and bes headsets send Opus (concentus, CBR 16 kbps,
 * 20 ms frames of 320 samples); sbc headsets send SBC (Debian's libsbc through JNA: mono, 16
 * blocks, 8 subbands, bitpool 16, frames of 128 samples). A short last frame is padded with silence.
 */
public final class HeadsetCodec {
    interface Sbc extends Library {
        Sbc LIB = Native.load("sbc", Sbc.class);

        int sbc_init(Pointer sbc, NativeLong flags);

        NativeLong sbc_encode(Pointer sbc, byte[] input, NativeLong inputLength, byte[] output,
                              NativeLong outputLength, NativeLongByReference written);

        void sbc_finish(Pointer sbc);
    }

    private HeadsetCodec() {
    }

    public static List<byte[]> encode(boolean sbc, short[] pcm) throws Exception {
        int samples = sbc ? 128 : 320;
        List<byte[]> frames = new ArrayList<>();
        OpusEncoder opus = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        opus.setBitrate(16000);
        opus.setUseVBR(false);
        // sbc_t: an unsigned long of flags, then frequency, blocks, subbands, mode, allocation,
        // bitpool: 16 kHz, 16 blocks, 8 subbands, mono, loudness, 16 (8 + 2 * 16 = 40 bytes)
        Memory state = new Memory(64);
        state.clear();
        if (sbc) {
            Sbc.LIB.sbc_init(state, new NativeLong(0));
            state.write(8, new byte[]{0, 3, 1, 0, 0, 16}, 0, 6);
        }
        for (int at = 0; at < pcm.length; at += samples) {
            short[] chunk = Arrays.copyOfRange(pcm, at, at + samples);
            byte[] frame = new byte[40];
            if (sbc) {
                Sbc.LIB.sbc_encode(state, bytes(chunk), new NativeLong(samples * 2), frame,
                        new NativeLong(frame.length), new NativeLongByReference());
            } else {
                opus.encode(chunk, 0, samples, frame, 0, frame.length);
            }
            frames.add(frame);
        }
        if (sbc) {
            Sbc.LIB.sbc_finish(state);
        }
        return frames;
    }

    /**
     * 16-bit little-endian samples.
     */
    public static byte[] bytes(short[] pcm) {
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[i * 2] = (byte) pcm[i];
            bytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
        }
        return bytes;
    }
}
