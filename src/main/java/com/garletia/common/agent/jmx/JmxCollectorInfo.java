package com.garletia.common.agent.jmx;

/**
 * A statistic collected from an MBean attribute every period seconds, stored under the id.
 */
public class JmxCollectorInfo {

    private String id;
    private String objectName;
    private String attribute;
    private int period;
    private boolean trackDelta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * @return the period in seconds
     */
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * @return true to store the difference from the previous reading instead of the reading
     */
    public boolean isTrackDelta() {
        return trackDelta;
    }

    public void setTrackDelta(boolean trackDelta) {
        this.trackDelta = trackDelta;
    }
}
