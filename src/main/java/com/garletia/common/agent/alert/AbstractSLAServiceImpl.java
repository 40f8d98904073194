/*
 * Keeps a registry that maps canned alert type strings to builders, and turns watch descriptors
 * into live watches. createWatch looks up the builder for the descriptor's type and builds the
 * watch. It then attaches the SLA, the shared alert handler and, where the watch accepts one, the
 * application context, and hands the watch to the subclass's doRegisterWatch. For a periodic watch
 * it starts a scheduler stored under the watch name. deleteWatch reverses this: the subclass
 * unregisters the watch, then the scheduler under the returned watch's name is removed and
 * stopped. The alert handler and MBean server are read when a watch is created, so they must be
 * set before any watch that needs them is created.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.SLAService;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.LogWatch;
import com.garletia.common.agent.watch.PeriodicWatch;
import com.garletia.common.agent.watch.PeriodicWatchScheduler;
import com.garletia.common.agent.watch.StatsWatch;
import com.garletia.common.agent.watch.Watch;
import com.garletia.common.agent.watch.WatchBuilder;
import com.garletia.common.agent.watch.jmx.ComparableAttributeMBeanWatch;
import com.garletia.common.agent.watch.jmx.GaugeBasedMemoryWatch;
import com.garletia.common.agent.watch.jmx.NotificationBasedLowMemoryWatch;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Convenience class for {@link SLAService} implementations.
 * NOTE: concrete implementations have to ensure thread safety
 */
public abstract class AbstractSLAServiceImpl<T extends SLA> implements SLAService<T>,
        ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Plain HashMap filled in the constructor; registering a type that is already present replaces
     * its builder.
     */
    private final Map<String, WatchBuilder<? extends SLA>> watchBuilderRegistry = new HashMap<String, WatchBuilder<? extends SLA>>();

    private AlertHandler alertHandler;

    /**
     * Schedulers of periodic watches, keyed by watch name, so deleteWatch can find and stop the
     * one it started.
     */
    private Map<String, PeriodicWatchScheduler> periodicWatchSchedulers = new ConcurrentHashMap<String, PeriodicWatchScheduler>();

    protected final Log logger = LogFactory.getLog(getClass());

    private MBeanServer mBeanServer;

    public AbstractSLAServiceImpl() {
        // initialize watchBuilderRegistry

        registerWatchBuilder("canned.alert.type.lowMemory", new WatchBuilder<ThresholdSLA>() {

            @Override
            public Watch<ThresholdSLA> newWatch(WatchInfo<ThresholdSLA> dto) {
                // The loop stops at the first memory pool that supports usage thresholds; one such
                // pool is enough.
                List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
                boolean supported = false;
                for (MemoryPoolMXBean pool : pools) {
                    if (pool.isUsageThresholdSupported()) {
                        supported = true;
                        break;
                    }
                }
                Watch<ThresholdSLA> watch;
                // With threshold support a notification-based watch is used; without it the
                // gauge-based watch is the fallback.
                if (supported) {
                    watch = new NotificationBasedLowMemoryWatch();
                }
                else {
                    watch = new GaugeBasedMemoryWatch();
                }
                return watch;
            }
        });

        registerWatchBuilder("JMX_ATTRIBUTE", new WatchBuilder<ThresholdSLA>() {

            @Override
            public Watch<ThresholdSLA> newWatch(
                    WatchInfo<ThresholdSLA> dto) {
                try {
                    // Both the MBean object name and the attribute come from the SLA properties; a
                    // malformed name is rethrown unchecked below.
                    ObjectName objectName = new ObjectName(dto.getSLA().getProperties().get(
                            ComparableAttributeMBeanWatch.OBJECT_NAME_PROPERTY));
                    String attribute = dto.getSLA().getProperties().get(ComparableAttributeMBeanWatch.TARGET_ATTRIBUTE_PROPERTY);

                    ComparableAttributeMBeanWatch<ThresholdSLA> watch = new ComparableAttributeMBeanWatch<ThresholdSLA>(
                            dto.getPeriodMs(), objectName, attribute);
                    // The MBean server is read at build time, so setMBeanServer must have been
                    // called before a JMX_ATTRIBUTE watch is created.
                    watch.setMBeanServer(getMBeanServer());
                    return watch;
                }
                catch (MalformedObjectNameException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        registerWatchBuilder("canned.alert.type.log", new WatchBuilder<SLA>() {

            @Override
            public Watch<SLA> newWatch(WatchInfo<SLA> dto) {
                Map<String, String> properties = dto.getSLA().getProperties();
                // Passes a fixed 1000L rather than dto.getPeriodMs(), unlike the JMX builder.
                LogWatch watch = new LogWatch(1000L);
                watch.setAlertRegex(properties.get(LogWatch.REGEX));
                watch.setLogFilesExpression(properties.get(LogWatch.FILES_EXPRESSION));

                return watch;
            }
        });

        registerWatchBuilder("canned.alert.type.stats", new WatchBuilder<ThresholdSLA>() {

            @Override
            public Watch<ThresholdSLA> newWatch(WatchInfo<ThresholdSLA> dto) {
                Map<String, String> properties = dto.getSLA().getProperties();
                // The statistic to watch is named by the "statName" SLA property; the constructor
                // also gets a fixed 1000L.
                return new StatsWatch(1000L,
                        properties.get("statName"));
            }
        });
    }

    /**
     * The method declares its own T, shadowing the class's, so a builder for any SLA type can be
     * registered here.
     */
    public <T extends SLA> void registerWatchBuilder(String cannedAlertType,
            WatchBuilder<T> watchBuilder) {
        watchBuilderRegistry.put(cannedAlertType, watchBuilder);
    }

    @SuppressWarnings("unchecked")
    public <T extends SLA> WatchBuilder<T> getWatchBuilder(String cannedAlertType) {
        // Returns null for an unregistered type; the cast is unchecked, so the caller's type
        // argument is not verified against the builder.
        return (WatchBuilder<T>) watchBuilderRegistry.get(cannedAlertType);
    }

    public AlertHandler getAlertHandler() {
        return alertHandler;
    }

    public void setAlertHandler(AlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    /**
     * A null list from the subclass is reported as an empty list.
     */
    public List<WatchInfo<T>> getWatches() {
        List<Watch<T>> watches = doGetWatches();
        if (watches == null) {
            return Collections.emptyList();
        }

        List<WatchInfo<T>> results = new ArrayList<WatchInfo<T>>(watches.size());
        for (Watch<T> watch : watches) {
            results.add(toDto(watch));
        }

        return results;
    }

    /**
     * Create a {@link PeriodicWatchScheduler} instance for the given watch.
     * May be overriden to provide custom instance that may somehow filter or wrap the given {@link PeriodicWatch}.
     * By default: an simple/out-of-the-box instance is returned
     *
     * @param watch The watch to create the scheduler
     * @return a {@link PeriodicWatchScheduler}
     */
    protected PeriodicWatchScheduler createPeriodicWatchScheduler(PeriodicWatch<? extends SLA> watch) {
        return new PeriodicWatchScheduler(watch);
    }

    /**
     * Actual implementation of {@link #getWatches()}
     * NOTE: implementations are assumed to be thread-safe
     */
    abstract protected List<Watch<T>> doGetWatches();

    /**
     * ItemNotFoundException from the subclass propagates unchanged.
     */
    public WatchInfo<T> getWatch(String watchId) throws ItemNotFoundException {
        Watch<T> watch = doGetWatch(watchId);
        return toDto(watch);
    }

    abstract protected Watch<T> doGetWatch(String watchId) throws ItemNotFoundException;

    public boolean isWatchRegistered(String watchId) {
        return doIsWatchRegistered(watchId);
    }

    /**
     * Actual implementation of {@link #isWatchRegistered(String)}
     *
     * @param watchId the ID of the watch
     * @return true if the watch is already registered
     */
    abstract protected boolean doIsWatchRegistered(String watchId);

    /**
     * Update means delete followed by create, and the returned id is the new watch's name, which
     * may differ from dto.getId(); if creation fails, the old watch is already gone.
     */
    public String saveOrUpdateWatch(WatchInfo<T> dto) {
        String watchId = dto.getId();
        if (watchId != null && this.isWatchRegistered(watchId)) {
            deleteWatch(watchId);
        }
        return createWatch(dto);
    }

    public String createWatch(WatchInfo<T> dto) {
        String cannedAlertType = dto.getCannedAlertType();
        WatchBuilder<T> watchBuilder = getWatchBuilder(cannedAlertType);
        // An unknown type fails before anything is built or registered.
        if (watchBuilder == null) {
            throw new IllegalArgumentException(String.format("No %s for <%s>",
                    WatchBuilder.class.getSimpleName(), cannedAlertType));
        }
        Watch<T> watch = watchBuilder.newWatch(dto);
        // The SLA, handler and type are set after the builder runs; builders read the SLA from the
        // descriptor, not from the watch.
        watch.setSLA(dto.getSLA());
        watch.setAlertHandler(getAlertHandler());
        watch.setAlertType(cannedAlertType);

        if (watch instanceof ApplicationContextAware) {
            ((ApplicationContextAware) watch).setApplicationContext(applicationContext);
        }

        if (this.logger.isInfoEnabled()) {
            this.logger.info(String.format("Registering new watch: %s", watch.getName()));
        }

        try {
            // A registration failure is rethrown with the watch name, and no scheduler is started
            // for it, because that step comes later.
            doRegisterWatch(watch.getName(), watch);
        }
        catch (Exception e) {
            throw new RuntimeException(String.format("Failed to register <%s>", watch.getName()), e);
        }

        // The scheduler starts only after registration succeeded, and is stored under the same
        // name that deleteWatch looks up.
        if (watch instanceof PeriodicWatch) {
            PeriodicWatchScheduler periodicWatchScheduler = createPeriodicWatchScheduler((PeriodicWatch) watch);
            periodicWatchScheduler.start();
            periodicWatchSchedulers.put(watch.getName(), periodicWatchScheduler);
        }

        return watch.getName();
    }

    /**
     * Actual watch registration
     *
     * @param name  the watch identifier
     * @param watch the watch
     * @throws Exception in case of error
     */
    abstract protected void doRegisterWatch(String name, Watch<T> watch) throws Exception;

    public void deleteWatch(String watchId) {
        if (this.logger.isInfoEnabled()) {
            this.logger.info(String.format("Unregistering watch: %s", watchId));
        }

        Watch<?> watch = null;
        try {
            watch = doUnregisterWatch(watchId);
            if (watch == null && this.logger.isWarnEnabled()) {
                this.logger.warn(String.format("Failed to unregister watch: %s", watchId));
            }
        }
        finally {
            // The scheduler is looked up by the returned watch's name, not by watchId; if
            // doUnregisterWatch throws or returns null, nothing is stopped.
            if (watch != null && watch instanceof PeriodicWatch) {
                PeriodicWatchScheduler scheduler = this.periodicWatchSchedulers.remove(watch.getName());
                if (scheduler != null) {
                    scheduler.stop();
                }
            }
        }
    }

    /**
     * Actual watch unregistration
     *
     * @param watchId the watch identifier
     * @return the unregistered watch, or null if it could not be unregistered
     */
    abstract protected Watch<T> doUnregisterWatch(String watchId);

    protected WatchInfo<T> toDto(Watch<T> watch) {
        // The descriptor's period is set only for periodic watches; other watches keep the
        // constructor's default.
        WatchInfo<T> dto = new WatchInfo<T>(watch.getAlertType());
        dto.setClassName(watch.getClass().getName());
        if (watch instanceof PeriodicWatch) {
            dto.setPeriodMs(((PeriodicWatch<?>) watch).getPeriodMs());
        }
        dto.setSLA(watch.getSLA());
        return dto;
    }

    /**
     * @return the mBeanServer
     */
    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    /**
     * @param mBeanServer the mBeanServer to set
     */
    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // Watches created before this call receive whatever context was stored then, possibly
        // null.
        this.applicationContext = applicationContext;
    }

}
