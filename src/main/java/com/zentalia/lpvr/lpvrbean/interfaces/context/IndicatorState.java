/*
 * Context entry whose payload holds two flags, both false until they are set; the caller names the
 * entry through getHeader.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * Notifications.IndicatorState: whether the indicator is on, and whether it stays shown.
 */
public class IndicatorState extends LPAVSContext {
    private Payload payload = new Payload();

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        /**
         * The field names, including the is prefix, are the JSON keys Gson writes.
         */
        private boolean isEnabled;
        private boolean isVisualIndicatorPersisted;

        public void setIsEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public void setIsVisualIndicatorPersisted(boolean isVisualIndicatorPersisted) {
            this.isVisualIndicatorPersisted = isVisualIndicatorPersisted;
        }
    }
}
