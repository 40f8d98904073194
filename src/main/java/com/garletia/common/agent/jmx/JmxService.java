package com.garletia.common.agent.jmx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Browses the MBeans of the agent's JVM and collects statistics from their attributes.
 */
public interface JmxService {

    /**
     * Replaces all collectors with the given ones.
     */
    void setJmxCollectors(List<JmxCollectorInfo> configs);

    /**
     * Adds a collector, or replaces the one with the same id.
     */
    void setJmxCollector(JmxCollectorInfo info);

    void deleteJmxCollector(String id);

    Map<String, String> getAttributes(String objectName)
            throws IntrospectionException, InstanceNotFoundException, MalformedObjectNameException, ReflectionException, NullPointerException;

    List<String> getDomains();

    Set<ObjectName> getMBeansForDomain(String domain) throws MalformedObjectNameException, NullPointerException;
}
