package com.garletia.common.agent.sla;

/**
 * How a value breaches a threshold.
 */
public enum ThresholdEventType {
    SLA_BREACHED_HIGH, SLA_BREACHED_LOW, SLA_BREACHED_GENERIC
}
