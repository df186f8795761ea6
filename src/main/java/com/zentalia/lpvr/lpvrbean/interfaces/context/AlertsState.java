/*
 * Context entry that lists alerts. Both lists start empty, so the payload serializes as two empty
 * arrays until something is set. The setters keep the list passed in rather than a copy, so later
 * changes to that list show up here.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerts.AlertsState: every alert that is set, and those sounding now.
 */
public class AlertsState extends LPAVSContext {
    private Payload payload = new Payload();

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private List<AvsSetAlertItem> allAlerts = new ArrayList<>();
        private List<AvsSetAlertItem> activeAlerts = new ArrayList<>();

        public void setAllAlerts(List<AvsSetAlertItem> allAlerts) {
            this.allAlerts = allAlerts;
        }

        public void setActiveAlerts(List<AvsSetAlertItem> activeAlerts) {
            this.activeAlerts = activeAlerts;
        }
    }
}
