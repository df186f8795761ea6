/*
 * Each public method picks a namespace, a name and a payload, then passes them to build, which
 * adds a fresh messageId and the current context. The context is read from ContextPool at every
 * call, so an event reflects the state when it is built, not when it is sent. Only the recognize
 * event gets a dialogRequestId, a new random UUID each time.
 */
package com.zentalia.lpvr.lpvrbean.event;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the JSON of the AVS v20160207 events the SDK sends: the context from ContextPool, the
 * event header with a fresh messageId, and the payload. The JSON is compact, so a name reads
 * "name":"PlaybackStarted".
 */
public class LPAVSEvent {
    /**
     * One shared Gson instance; Gson instances are thread-safe, so these static methods can run on
     * any thread.
     */
    private static final Gson GSON = new Gson();

    public static String getVolumeChangedEvent(long volume, boolean muted) {
        return build("Speaker", "VolumeChanged", null, payload("volume", volume, "muted", muted));
    }

    public static String getMuteEvent(long volume, boolean muted) {
        // Same payload as VolumeChanged; only the event name differs.
        return build("Speaker", "MuteChanged", null, payload("volume", volume, "muted", muted));
    }

    public static String getExpectSpeechTimedOutEvent() {
        return build("SpeechRecognizer", "ExpectSpeechTimedOut", null, payload());
    }

    public static String getSettingsUpdated(List<Setting> settings) {
        return build("Settings", "SettingsUpdated", null, payload("settings", settings));
    }

    public static String getSynchronizeStateEvent() {
        return build("System", "SynchronizeState", null, payload());
    }

    /**
     * profile is NEAR_FIELD or FAR_FIELD; the audio is 16 kHz mono 16-bit PCM.
     */
    public static String getSpeechRecognizerEvent(String profile) {
        // Each recognize call starts a new dialog id, so two calls never share one.
        return build("SpeechRecognizer", "Recognize", UUID.randomUUID().toString(),
                payload("profile", profile, "format", "AUDIO_L16_RATE_16000_CHANNELS_1"));
    }

    /**
     * SpeechSynthesizer SpeechStarted or SpeechFinished.
     */
    public static String getSpeechEvent(String name, String token) {
        return build("SpeechSynthesizer", name, null, payload("token", token));
    }

    /**
     * AudioPlayer PlaybackStarted, PlaybackNearlyFinished, PlaybackFinished or PlaybackStopped.
     */
    public static String getPlaybackEvent(String name, String token, long offsetInMilliseconds) {
        return build("AudioPlayer", name, null, payload("token", token, "offsetInMilliseconds", offsetInMilliseconds));
    }

    /**
     * PlaybackController PlayCommandIssued, PauseCommandIssued, NextCommandIssued or
     * PreviousCommandIssued.
     */
    public static String getPlaybackControllerEvent(String name) {
        return build("PlaybackController", name, null, payload());
    }

    /**
     * Alerts SetAlertSucceeded, DeleteAlertSucceeded, AlertStarted or AlertStopped.
     */
    public static String getAlertEvent(String name, String token) {
        return build("Alerts", name, null, payload("token", token));
    }

    /**
     * Turns alternating key and value arguments into a map; for example, payload("token", t,
     * "offsetInMilliseconds", 5000L) gives token=t and offsetInMilliseconds=5000. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> payload(Object... keysAndValues) {
        Map<String, Object> payload = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return payload;
    }

    private static String build(String namespace, String name, String dialogRequestId, Map<String, Object> payload) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", namespace);
        header.addProperty("name", name);
        // A new messageId on every call, so building the same event twice gives two distinct
        // messages.
        header.addProperty("messageId", UUID.randomUUID().toString());
        if (dialogRequestId != null) {
            header.addProperty("dialogRequestId", dialogRequestId);
        }
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("payload", GSON.toJsonTree(payload));
        JsonObject root = new JsonObject();
        // Gson serializes whatever the pool holds now, and each entry's field names become its
        // JSON keys.
        root.add("context", GSON.toJsonTree(ContextPool.getInstance().getLPAVSContexts()));
        root.add("event", event);
        return root.toString();
    }
}
