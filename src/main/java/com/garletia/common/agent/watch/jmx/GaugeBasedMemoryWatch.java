/*
 * Sets JMX gauge monitors on memory pool usage. initialise picks the pools named by the SLA's
 * memory.pool property, or every pool when it is absent or exactly "any". For each pool it turns
 * the SLA threshold percentage into a byte limit of the pool's maximum. It passes the pool's
 * ObjectName and a GaugeMonitor to addObserved. Only then does it call the parent initialise.
 */
package com.garletia.common.agent.watch.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.monitor.GaugeMonitor;

public class GaugeBasedMemoryWatch extends MonitorMbeanWatch {

    /**
     * The dotted name picks the used field of the composite Usage attribute.
     */
    private static final String USAGE_ATTRIBUTE = "Usage.used";
    private final long granularityPeriod;
    private static final long DEFAULT_GRANULARITY_PERIOD = 1000l;

    /**
     * Constructs a memory watch that will trigger using gauge monitors
     * with a default granularity period of {@link #DEFAULT_GRANULARITY_PERIOD ms}.
     */
    public GaugeBasedMemoryWatch() {
        this(DEFAULT_GRANULARITY_PERIOD);
    }

    /**
     * 
     * @param granularityPeriod the granularity period to be used
     * by gauge monitors.
     */
    public GaugeBasedMemoryWatch(long granularityPeriod) {
        super(USAGE_ATTRIBUTE);
        this.granularityPeriod = granularityPeriod;
    }

    @Override
    public void initialise() throws Exception {
        String pool = getSLA().getProperties().get("memory.pool");
        List<MemoryPoolMXBean> pools = ManagementFactory
                .getMemoryPoolMXBeans();

        for (MemoryPoolMXBean memoryPoolMXBean : pools) {
            if (pool == null || "any".equals(pool)
                    || memoryPoolMXBean.getName().equals(pool)) {

                checkPool(memoryPoolMXBean);
            }
        }
        super.initialise();
    }

    private void checkPool(MemoryPoolMXBean memoryPoolMXBean)
            throws MalformedObjectNameException {
        // A pool without a defined maximum reports -1. A threshold of 80 then gives a high of
        // (long)(-0.8) = 0.
        long max = memoryPoolMXBean.getUsage().getMax();
        // The threshold is a percentage, of any Number type. Example: max 1000 and threshold 80
        // give a high of 1000 * 0.80 = 800.
        long high = (long) (max * ((((Number)getSLA().getThreshold()).doubleValue() / 100.0)));

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(
                    String.format("Setting a memory alert for %s. Max: %d "
                            + "High threshold: %d", memoryPoolMXBean.getName(),
                            Long.valueOf(max), Long.valueOf(high)));
        }

        addObserved(getMemoryPoolName(memoryPoolMXBean),
                getMonitor(high, granularityPeriod));
    }
    
    protected ObjectName getMemoryPoolName(MemoryPoolMXBean memoryPoolMXBean) throws MalformedObjectNameException, NullPointerException{
        // A pool name that contains ObjectName special characters such as ':' or ',' makes this
        // throw MalformedObjectNameException.
        return new ObjectName(
                "java.lang:type=MemoryPool,name="
                        + memoryPoolMXBean.getName());
    }

    protected GaugeMonitor getMonitor(long high, long granularityPeriod) {
        GaugeMonitor mon = new GaugeMonitor();
        // GaugeMonitor needs high >= low. With a low of 0, a high notification is not sent again
        // until the gauge falls to 0 or below.
        mon.setThresholds(high, 0L);
        mon.setNotifyHigh(true);
        mon.setGranularityPeriod(granularityPeriod);
        return mon;
    }

}
