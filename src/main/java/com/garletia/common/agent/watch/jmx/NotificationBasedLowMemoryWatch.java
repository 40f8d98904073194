package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.DefaultThresholdManager;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdManager;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.AbstractThresholdWatch;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Uses the JVM's memory pool usage thresholds and reports a high breach through a per-pool
 * ThresholdManager when a pool notifies that it has exceeded its threshold.
 */
public class NotificationBasedLowMemoryWatch extends AbstractThresholdWatch<ThresholdSLA> {

    protected final Map<String, ThresholdManager> thresholdManagers = new HashMap<String, ThresholdManager>();

    protected NotificationListener listener;

    protected AtomicBoolean initialized = new AtomicBoolean();

    @Override
    public void initialise() throws Exception {
        super.initialise();
        
        listener = new NotificationListener() {
            @Override
            public void handleNotification(Notification n, Object handback) {

                // Notifications can arrive while initialise is still setting thresholds and
                // filling thresholdManagers. The handler waits until that loop has finished.
                if (!initialized.get()) {
                    // we synchronize with the monitor object
                    // so we wait until the initialised variable is atomically
                    // set to true by the main thread of this watch and
                    // we can proceed
                    synchronized(initialized) {
                        // This is checked again under the lock: set(true) happens before the
                        // notifier takes the lock, so either this sees true or the wait is woken
                        // by notifyAll.
                        if (!initialized.get()) {
                            try {
                                // An interrupt ends the wait early, and the notification is
                                // handled anyway.
                                initialized.wait();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                }

                if (!MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED
                        .equals(n.getType())) {
                    return;
                }

                MemoryNotificationInfo info = MemoryNotificationInfo
                        .from((CompositeData) n.getUserData());
                
                // Example: a threshold of 75 on a pool whose max is 1000 gives 750. Usage above
                // 750 is a breach, and anything else clears the manager.
                long threshold = (long) (((Number) getSLA().getThreshold()).doubleValue() / 100.0
                        * info.getUsage().getMax());

                ThresholdManager thresholdManager = thresholdManagers.get(info.getPoolName());
                // Notifications of pools that this watch does not watch are ignored.
                if (thresholdManager == null) {
                    return;
                }
                if (info.getUsage().getUsed() > threshold) {
                    thresholdManager.breached(info.getPoolName(), info.getUsage().getUsed(), ThresholdEventType.SLA_BREACHED_HIGH, getSLA(), getAlertType());
                } else {
                    thresholdManager.clear();
                }

            }

        };
        
        // Registering the listener and setting the usage threshold should not be a concurrent task but
        // there may be a notification already handled before the initialize method ends.
        // We use a synchronized block that sets the initialized variable to true
        // before notifying anyone.
        ((NotificationEmitter) ManagementFactory.getMemoryMXBean())
                .addNotificationListener(listener, new NotificationFilter() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public boolean isNotificationEnabled(Notification n) {
                        return MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED
                                .equals(n.getType());
                    }
                }, null);

        String pool = getSLA().getProperties().get("memory.pool");
        List<MemoryPoolMXBean> pools = ManagementFactory
                .getMemoryPoolMXBeans();

        for (MemoryPoolMXBean memoryPoolMXBean : pools) {
            if (!isMonitorablePool(pool, memoryPoolMXBean)) {
                continue;
            }

            long max = memoryPoolMXBean.getUsage().getMax();
            long threshold = (long) (max * (((Number) getSLA()
                    .getThreshold()).longValue() / 100.0));

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(
                        String.format(
                                "Setting a low-memory alert for %s. Max: %d "
                                        + "Threshold: %d",
                                memoryPoolMXBean.getName(), Long.valueOf(max),
                                Long.valueOf(threshold)));
            }

            // A nonzero usage threshold makes this pool emit MEMORY_THRESHOLD_EXCEEDED
            // notifications to the listener above.
            memoryPoolMXBean.setUsageThreshold(threshold);
            thresholdManagers.put(memoryPoolMXBean.getName(), new DefaultThresholdManager(getAlertHandler()));
        }
        
        // we notify to anyone waiting on the monitor that we are done initializing 
        // so the notification handler can go ahead now
        initialized.set(true);
        // notifyAll must be called under the same lock the handler waits on.
        synchronized(initialized) {
            initialized.notifyAll();
        }
    }

    private boolean isMonitorablePool(String targetMemoryPool, MemoryPoolMXBean memoryPoolMXBean) {
        // As in GaugeBasedMemoryWatch, a null pool matches every pool. "any" is
        // case-insensitive, while pool names must match exactly.
        return memoryPoolMXBean.isUsageThresholdSupported()
        && (targetMemoryPool == null || "any".equals(targetMemoryPool.toLowerCase())
            || memoryPoolMXBean.getName().equals(targetMemoryPool));
    }
    
    @Override
    public void dispose() {
        super.dispose();
        
        if (listener == null) {
            return;
        }
        
        try {
            ((NotificationEmitter) ManagementFactory.getMemoryMXBean())
                .removeNotificationListener(listener);
        } catch (ListenerNotFoundException e) {
            // ignore
        }

        String pool = getSLA().getProperties().get("memory.pool");
        List<MemoryPoolMXBean> pools = ManagementFactory
                .getMemoryPoolMXBeans();

        for (MemoryPoolMXBean memoryPoolMXBean : pools) {
            if (!isMonitorablePool(pool, memoryPoolMXBean)) {
                continue;
            }
            
            // A usage threshold of 0 turns off threshold checking for the pool.
            memoryPoolMXBean.setUsageThreshold(0);
        }
    }

}
