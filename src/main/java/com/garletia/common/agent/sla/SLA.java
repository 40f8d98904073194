package com.garletia.common.agent.sla;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A service level agreement: its id, which names the watch that keeps it, and the properties that
 * configure that watch.
 */
public class SLA implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private Map<String, String> properties = new HashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
