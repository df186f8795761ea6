/*
 * Keeps the last dispatched length in one static field that every caller shares, so repeated calls
 * with an unchanged length reach the listeners only once until reset clears it.
 */
package com.zentalia.lpvr.avslib.audio.recording;

import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.List;

/**
 * Hands the audio recorded after a wake word to the AVSListeners, once for each new length.
 */
public class RecordingNotifier {
    private static int dispatchedLength;

    public static synchronized void dispatchRecording(int length, byte[] recording, List<AVSListener> listeners) {
        // A length equal to the last one dispatched counts as no new audio; right after reset, a
        // length of 0 is skipped as well.
        if (length == dispatchedLength) {
            return;
        }
        dispatchedLength = length;
        for (AVSListener listener : listeners) {
            listener.zentaLiaAVSRecordingCome(length, recording);
        }
    }

    /**
     * A new recording starts: the next dispatch is told even at a length already seen.
     */
    public static synchronized void reset() {
        dispatchedLength = 0;
    }
}
