/*
 * One class serves both the playback and the speech entries, and only the header the caller sets
 * tells them apart. The payload starts with a null token, a null activity and an offset of 0, and
 * it is changed in place through getPayload.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * AudioPlayer.PlaybackState and SpeechSynthesizer.SpeechState: token, offset and activity.
 */
public class PlayState extends LPAVSContext {
    private Payload payload = new Payload();

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private String token;
        private long offsetInMilliseconds;
        private String playerActivity;

        public void setToken(String token) {
            this.token = token;
        }

        public void setOffsetInMilliseconds(long offsetInMilliseconds) {
            this.offsetInMilliseconds = offsetInMilliseconds;
        }

        public void setPlayerActivity(String playerActivity) {
            this.playerActivity = playerActivity;
        }
    }
}
