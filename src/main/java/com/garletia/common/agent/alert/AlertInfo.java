/*
 * Holds one alert as an immutable value: what raised it, the SLA concerned, its alert type and,
 * for threshold breaches, the event type and the value. The three-argument constructor leaves both
 * breach fields null.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.ThresholdEventType;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert raised by a watch.
 */
public class AlertInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object source;
    private final SLA sla;
    private final String alertType;
    /**
     * Stamped with the time this object is constructed, not supplied by the caller.
     */
    private final Date raisedAt = new Date();
    private final ThresholdEventType eventType;
    private final Object value;

    public AlertInfo(Object source, SLA sla, String alertType) {
        // Passes null for the event type and value, so getEventType and getValue return null for
        // plain alerts such as LogAlertInfo.
        this(source, sla, alertType, null, null);
    }

    /**
     * An alert for a threshold breach.
     */
    public AlertInfo(Object source, SLA sla, String alertType, ThresholdEventType eventType, Object value) {
        this.source = source;
        this.sla = sla;
        this.alertType = alertType;
        this.eventType = eventType;
        this.value = value;
    }

    public Object getSource() {
        return source;
    }

    public SLA getSLA() {
        return sla;
    }

    public String getAlertType() {
        return alertType;
    }

    public Date getRaisedAt() {
        return raisedAt;
    }

    public ThresholdEventType getEventType() {
        return eventType;
    }

    public Object getValue() {
        return value;
    }
}
