/*
 * Immutable triple that pairs an event's JSON with its token and its callback; all three fields
 * are final and are set only in the constructor, so null values pass through unchanged.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

/**
 * One queued event: its JSON, the token it carries (for the playback rules) and its callback.
 */
public class EventQueueEntity {
    private final String event;
    private final String token;
    private final AvsSendEventCallback callback;

    public EventQueueEntity(String event, String token, AvsSendEventCallback callback) {
        this.event = event;
        this.token = token;
        this.callback = callback;
    }

    public String getEvent() {
        return event;
    }

    public String getToken() {
        return token;
    }

    public AvsSendEventCallback getCallback() {
        return callback;
    }
}
