package com.garletia.common.agent.sla;

/**
 * Decides when a threshold breach raises an alert.
 */
public interface ThresholdManager {

    void breached(Object source, Object value, ThresholdEventType eventType, ThresholdSLA sla, String alertType);

    /**
     * The SLA is respected again.
     */
    void clear();
}
