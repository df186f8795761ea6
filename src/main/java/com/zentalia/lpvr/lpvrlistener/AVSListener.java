/*
 * Five callbacks for the app: one carries a message object to show, one an int speech state, two
 * mark the HFP mode switch, and the last delivers a recording with its length.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

/**
 * What the app hears from the voice service: messages to show, speech state changes, the HFP
 * record and playback modes, and the audio recorded after a wake word.
 */
public interface AVSListener {
    void zentaLiaAVSMessageCome(LPAVSMessage message);

    void zentaLiaAVSSpeechStateChange(int speechState);

    void lpAvsRecorderModeRecord();

    void lpAvsRecorderModePlayback();

    void zentaLiaAVSRecordingCome(int length, byte[] recording);
}
