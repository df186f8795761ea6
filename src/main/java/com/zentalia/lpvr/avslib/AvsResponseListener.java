package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioManager;

import okhttp3.ResponseBody;

/**
 * Reads what AVS sends: the multipart parts of event responses and of the downchannel, and acts on
 * their directives.
 */
public class AvsResponseListener {
    private final AudioManager audioManager;

    public AvsResponseListener(Context context, LPAVSManager manager, LPAVSPlayer player) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void onResponse(ResponseBody body, String boundary) {
        throw new UnsupportedOperationException("directives: issue 5");
    }

    public void parse(ResponseBody body, String boundary) {
        throw new UnsupportedOperationException("directives: issue 5");
    }

    /**
     * The music stream volume as AVS counts it, 0 to 100.
     */
    public long convertVolume(long streamVolume) {
        return streamVolume * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
