package com.zentalia.lpvr.avslib;

import android.content.Context;

/**
 * Plays what AVS sends: speech, music and alerts, and reports their states.
 */
public class LPAVSPlayer {
    private final Context context;
    private final LPAVSManager manager;

    public LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public void play() {
        throw new UnsupportedOperationException("playback: issue 6");
    }

    public void pause() {
        throw new UnsupportedOperationException("playback: issue 6");
    }

    public boolean isPlaying() {
        return false;
    }

    public void next() {
        throw new UnsupportedOperationException("playback: issue 6");
    }

    public void previous() {
        throw new UnsupportedOperationException("playback: issue 6");
    }

    public void interrupt() {
        throw new UnsupportedOperationException("directives: issue 5");
    }

    public void updateState(int state) {
        throw new UnsupportedOperationException("directives: issue 5");
    }

    public void startAudioRequest() {
        throw new UnsupportedOperationException("directives: issue 5");
    }

    public void sendAudioComplete() {
        throw new UnsupportedOperationException("directives: issue 5");
    }

    public void onDeviceConnected() {
    }

    public void onDeviceDisconnected() {
    }

    public void refreshPlayerInfo() {
    }

    public int getPlayerState() {
        return 0;
    }

    public int getPlaybackState() {
        return 0;
    }

    public void reset() {
    }

    public void setLoggedIn(boolean loggedIn) {
    }

    public void stopAlert() {
        throw new UnsupportedOperationException("playback: issue 6");
    }
}
