package com.zentalia.linkplaysbc;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * Stand-in for the maker's native SBC decoder (not served by any registry). It decodes for real
 * through the Bluetooth SBC codec of the system (Debian's libsbc1), reached with JNA: init() sets
 * up, decode(frame, pcm) decodes one frame into 16-bit samples and returns the bytes they fill.
 */
public class SbcDecoder {
    interface Sbc extends Library {
        Sbc LIB = Native.load("sbc", Sbc.class);

        int sbc_init(Pointer sbc, NativeLong flags);

        NativeLong sbc_decode(Pointer sbc, byte[] input, NativeLong inputLength, byte[] output,
                              NativeLong outputLength, NativeLongByReference written);
    }

    // sbc_t is 32 bytes on 64-bit Linux; the rest is room to spare
    private final Memory sbc = new Memory(64);

    public int init() {
        sbc.clear();
        return Sbc.LIB.sbc_init(sbc, new NativeLong(0));
    }

    public int decode(byte[] frame, short[] pcm) {
        byte[] output = new byte[pcm.length * 2];
        NativeLongByReference written = new NativeLongByReference();
        long read = Sbc.LIB.sbc_decode(sbc, frame, new NativeLong(frame.length), output,
                new NativeLong(output.length), written).longValue();
        if (read < 0) {
            return (int) read;
        }
        int count = (int) written.getValue().longValue();
        for (int i = 0; i < count / 2; i++) {
            pcm[i] = (short) ((output[i * 2] & 0xFF) | (output[i * 2 + 1] << 8));
        }
        return count;
    }
}
