/*
 * Immutable value for one alert in the alerts context; Gson writes its three field names as keys,
 * and the constructor stores the strings without checking the type or the time format.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

/**
 * An alert as AVS names it in the alerts context: token, type (ALARM, TIMER or REMINDER) and its
 * ISO 8601 scheduled time.
 */
public class AvsSetAlertItem {
    private String token;
    private String type;
    private String scheduledTime;

    public AvsSetAlertItem(String token, String type, String scheduledTime) {
        this.token = token;
        this.type = type;
        this.scheduledTime = scheduledTime;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }
}
