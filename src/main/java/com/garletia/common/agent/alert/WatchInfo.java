package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

import java.io.Serializable;

/**
 * Describes a watch: its canned alert type, its SLA, whose id is the watch's id, its period and its
 * class.
 */
public class WatchInfo<T extends SLA> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cannedAlertType;
    private T sla;
    private long periodMs;
    private String className;

    public WatchInfo(String cannedAlertType) {
        this.cannedAlertType = cannedAlertType;
    }

    public String getCannedAlertType() {
        return cannedAlertType;
    }

    /**
     * @return the id of the SLA, or null without one
     */
    public String getId() {
        return sla == null ? null : sla.getId();
    }

    public T getSLA() {
        return sla;
    }

    public void setSLA(T sla) {
        this.sla = sla;
    }

    public long getPeriodMs() {
        return periodMs;
    }

    public void setPeriodMs(long periodMs) {
        this.periodMs = periodMs;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
