package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.AlertInfo;

/**
 * Raises one alert when a breach starts, none while it lasts, and again only after {@link #clear()}.
 */
public class DefaultThresholdManager implements ThresholdManager {

    private final AlertHandler alertHandler;

    private boolean breached;

    public DefaultThresholdManager(AlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    public synchronized void breached(Object source, Object value, ThresholdEventType eventType, ThresholdSLA sla,
            String alertType) {
        if (!breached) {
            breached = true;
            alertHandler.onAlert(new AlertInfo(source, sla, alertType, eventType, value));
        }
    }

    public synchronized void clear() {
        breached = false;
    }
}
