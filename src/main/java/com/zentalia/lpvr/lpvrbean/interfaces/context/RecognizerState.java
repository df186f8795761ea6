/*
 * Context entry with a payload of one string; wakeword stays null until it is set.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * SpeechRecognizer.RecognizerState: the wake word in use.
 */
public class RecognizerState extends LPAVSContext {
    private Payload payload = new Payload();

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private String wakeword;

        public void setWakeword(String wakeword) {
            this.wakeword = wakeword;
        }
    }
}
