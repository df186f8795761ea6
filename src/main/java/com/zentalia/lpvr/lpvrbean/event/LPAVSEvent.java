package com.zentalia.lpvr.lpvrbean.event;

import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;

import java.util.List;

/**
 * Builds the JSON of the AVS v20160207 events the SDK sends.
 */
public class LPAVSEvent {
    public static String getVolumeChangedEvent(long volume, boolean muted) {
        throw new UnsupportedOperationException("connection: issue 4");
    }

    public static String getMuteEvent(long volume, boolean muted) {
        throw new UnsupportedOperationException("connection: issue 4");
    }

    public static String getExpectSpeechTimedOutEvent() {
        throw new UnsupportedOperationException("connection: issue 4");
    }

    public static String getSettingsUpdated(List<Setting> settings) {
        throw new UnsupportedOperationException("connection: issue 4");
    }

    public static String getSynchronizeStateEvent() {
        throw new UnsupportedOperationException("connection: issue 4");
    }

    public static String getSpeechRecognizerEvent(String profile) {
        throw new UnsupportedOperationException("connection: issue 4");
    }
}
