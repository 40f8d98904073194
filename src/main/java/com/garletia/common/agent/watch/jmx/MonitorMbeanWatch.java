/*
 * Connects standard JMX monitors to the threshold-watch machinery. addObserved pairs an observed
 * MBean name with a monitor. initialise then points each paired monitor at that name and at the
 * single attribute given to the constructor, registers it in the platform MBeanServer, subscribes
 * the shared listener and starts it. dispose stops the monitors and unregisters the names that
 * initialise recorded. The listener passes on only threshold-high notifications, as high breaches.
 * Pairs added after initialise are not started.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.AbstractThresholdWatch;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.monitor.Monitor;
import javax.management.monitor.MonitorNotification;

/**
 * Watches an attribute of MBeans with JMX monitors registered in the platform MBeanServer; a
 * monitor's threshold-high notification is a high breach.
 */
public class MonitorMbeanWatch extends AbstractThresholdWatch<ThresholdSLA> {

    /**
     * The attribute is set on every monitor in initialise, so all observed objects are read on the
     * same attribute name.
     */
    private final String observedAttribute;

    /**
     * Keyed by the observed object, so adding the same object twice keeps only the last monitor.
     * Insertion order fixes the order of registration.
     */
    private final Map<ObjectName, Monitor> monitors = new LinkedHashMap<ObjectName, Monitor>();

    /**
     * Each name is added right after its registration succeeds, so dispose unregisters only
     * monitors that were registered, even if initialise threw part-way.
     */
    private final List<ObjectName> monitorNames = new ArrayList<ObjectName>();

    /**
     * One listener serves all monitors; the notification carries the observed object, so no
     * handback is needed.
     */
    private final NotificationListener listener = new NotificationListener() {

        public void handleNotification(Notification notification, Object handback) {
            // Any other notification type is ignored, so crossing a low threshold raises nothing
            // here.
            if (MonitorNotification.THRESHOLD_HIGH_VALUE_EXCEEDED.equals(notification.getType())) {
                MonitorNotification monitorNotification = (MonitorNotification) notification;
                // The derived gauge is the value the monitor read, and it becomes the breach
                // value.
                handlePossibleBreach(monitorNotification.getObservedObject(), monitorNotification.getDerivedGauge(),
                        ThresholdEventType.SLA_BREACHED_HIGH);
            }
        }
    };

    public MonitorMbeanWatch(String observedAttribute) {
        this.observedAttribute = observedAttribute;
    }

    /**
     * Watches the object with the monitor, from {@link #initialise()} on.
     */
    public void addObserved(ObjectName observed, Monitor monitor) {
        monitors.put(observed, monitor);
    }

    @Override
    public void initialise() throws Exception {
        super.initialise();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (Map.Entry<ObjectName, Monitor> entry : monitors.entrySet()) {
            Monitor monitor = entry.getValue();
            monitor.addObservedObject(entry.getKey());
            monitor.setObservedAttribute(observedAttribute);
            // The identity hash in hex gives each monitor instance its own key; for example,
            // identityHashCode 255 gives monitor=ff under a domain named after this class.
            ObjectName monitorName = new ObjectName(getClass().getName(), "monitor",
                    Integer.toHexString(System.identityHashCode(monitor)));
            server.registerMBean(monitor, monitorName);
            monitorNames.add(monitorName);
            // The listener is attached before start, so the first observation's notification is
            // not missed.
            monitor.addNotificationListener(listener, null, null);
            monitor.start();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        for (Monitor monitor : monitors.values()) {
            // Monitors stop before they are unregistered, so none keeps firing into a disposed
            // watch.
            monitor.stop();
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName monitorName : monitorNames) {
            try {
                server.unregisterMBean(monitorName);
            } catch (Exception e) {
                // A failure on one name is logged and the loop goes on, so the remaining monitors
                // are still unregistered.
                getLogger().warn("Could not unregister " + monitorName, e);
            }
        }
        // Clearing means a second dispose unregisters nothing again; the monitor map itself is
        // kept.
        monitorNames.clear();
    }
}
