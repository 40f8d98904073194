package com.garletia.common.agent.sla;

/**
 * An SLA with a threshold, which each watch reads in its own way (a number, or its text).
 */
public class ThresholdSLA extends SLA {

    private static final long serialVersionUID = 1L;

    private Object threshold;

    public Object getThreshold() {
        return threshold;
    }

    public void setThreshold(Object threshold) {
        this.threshold = threshold;
    }
}
