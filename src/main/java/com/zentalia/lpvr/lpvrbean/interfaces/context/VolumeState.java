/*
 * Context entry whose payload starts at volume 0, not muted; setVolume stores any long, so keeping
 * the value within 0 to 100 falls to the caller.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * Speaker.VolumeState: the volume from 0 to 100, and whether it is muted.
 */
public class VolumeState extends LPAVSContext {
    private Payload payload = new Payload();

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private long volume;
        private boolean muted;

        public void setVolume(long volume) {
            this.volume = volume;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }
    }
}
