package com.garletia.common.agent;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The tests' own MBean, with a numeric attribute "Value" that the test sets.
 */
public class Probe {

    public interface Value {
        long getValue();
    }

    public volatile long value;

    public Probe(long value) {
        this.value = value;
    }

    /**
     * Registers the probe in the platform MBeanServer under a name of its own.
     */
    public ObjectName register(String name) throws Exception {
        ObjectName objectName = new ObjectName("com.garletia.test:type=Probe,name=" + name);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new Value() {
            public long getValue() {
                return value;
            }
        }, Value.class), objectName);
        return objectName;
    }
}
