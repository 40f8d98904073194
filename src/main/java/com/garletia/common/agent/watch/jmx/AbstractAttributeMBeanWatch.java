/*
 * Watches one attribute of one MBean. The object name and attribute are fixed at construction, the
 * MBean server is injected, and each read fetches the attribute's current value from that server.
 * initialise runs the base setup first and then has the subclass confirm that the attribute can be
 * watched. An invalid attribute therefore makes initialisation fail.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.AbstractPeriodicThresholdWatch;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Periodically reads an MBean attribute and judges it against the SLA's threshold.
 *
 * @param <V> the type of the attribute's value
 */
public abstract class AbstractAttributeMBeanWatch<T extends ThresholdSLA, V> extends AbstractPeriodicThresholdWatch<T> {

    private final ObjectName objectName;

    private final String targetAttribute;

    private MBeanServer mBeanServer;

    public AbstractAttributeMBeanWatch(long periodMs, ObjectName objectName, String targetAttribute) {
        super(periodMs);
        this.objectName = objectName;
        this.targetAttribute = targetAttribute;
    }

    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        // Must be set before the first read, since getValue calls this server directly.
        this.mBeanServer = mBeanServer;
    }

    @Override
    public void initialise() throws Exception {
        super.initialise();
        // A RuntimeException thrown here leaves initialise. In MapSLAService.doRegisterWatch, that
        // keeps the watch out of the map.
        ensureValidAttribute(objectName, targetAttribute);
    }

    /**
     * @throws RuntimeException when the attribute cannot be watched
     */
    protected abstract void ensureValidAttribute(ObjectName objectName, String targetAttribute);

    @Override
    protected Object getTargetObject() {
        return objectName;
    }

    @Override
    protected Object getValue(Object targetObject) throws Exception {
        // Exceptions from getAttribute, such as an unknown MBean or attribute, propagate to the
        // caller.
        return mBeanServer.getAttribute((ObjectName) targetObject, targetAttribute);
    }
}
