package com.garletia.common.agent.stats.collectors;

import com.garletia.common.agent.stats.model.StatsDataStore;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.XYDataItem;

/**
 * Reads a numeric MBean attribute into a statistic of the {@link StatsDataStore} each time
 * {@link #collect()} is called.
 */
public class JmxStatsCollectorBean {

    private final Log logger = LogFactory.getLog(getClass());
    private MBeanServer mBeanServer;
    private StatsDataStore statsDataStore;
    private String objectName;
    private String attribute;
    private int maxSeries;
    private String statisticName;
    private boolean trackDelta;
    private Double previousValue;

    /**
     * Adds the current value, or with trackDelta the difference from the previous reading (the
     * first reading as it is), dropping the oldest items past maxSeries. A failed read is logged.
     */
    public void collect() {
        try {
            double value = ((Number) mBeanServer.getAttribute(new ObjectName(objectName), attribute)).doubleValue();
            double item = value;
            if (trackDelta) {
                if (previousValue != null) {
                    item = value - previousValue;
                }
                previousValue = value;
            }
            List<XYDataItem> stats = statsDataStore.getStats(statisticName);
            synchronized (stats) {
                stats.add(new XYDataItem(System.currentTimeMillis(), item));
                while (stats.size() > maxSeries) {
                    stats.remove(0);
                }
            }
        } catch (Exception e) {
            logger.warn("Could not collect " + objectName + ":" + attribute, e);
        }
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setMaxSeries(int maxSeries) {
        this.maxSeries = maxSeries;
    }

    public void setStatisticName(String statisticName) {
        this.statisticName = statisticName;
    }

    public void setTrackDelta(boolean trackDelta) {
        this.trackDelta = trackDelta;
    }
}
