/*
 * Compares the newest value of a named statistic in the StatsDataStore with the SLA's numeric
 * threshold. The store is looked up from the Spring application context when that context is
 * injected. The class fills three hooks of its base class: the statistic name as the target, the
 * newest value, and the breach test.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.stats.model.StatsDataStore;

import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Breached high when the newest value of a statistic is above the threshold.
 */
public class StatsWatch extends AbstractPeriodicThresholdWatch<ThresholdSLA> implements ApplicationContextAware {

    private final String statName;

    private StatsDataStore statsDataStore;

    public StatsWatch(long periodMs, String statName) {
        super(periodMs);
        this.statName = statName;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        // statsDataStore stays null until Spring calls this method, and getValue fails before
        // then.
        this.statsDataStore = applicationContext.getBean(StatsDataStore.class);
    }

    @Override
    protected Object getTargetObject() {
        return statName;
    }

    /**
     * @return the newest value, or null when there is none yet
     */
    @Override
    protected Object getValue(Object targetObject) {
        List<XYDataItem> stats = statsDataStore.getStats((String) targetObject);
        // Locks the list because the store's rule is that whole-list reads hold its lock. Without
        // the lock, a collector trimming the list could change the size between isEmpty and get.
        synchronized (stats) {
            return stats.isEmpty() ? null : stats.get(stats.size() - 1).getY();
        }
    }

    @Override
    protected ThresholdEventType isBreached(Object value) {
        // Uses a strict comparison. With a threshold of 80, a value of 80.0 is respected and 80.5
        // gives SLA_BREACHED_HIGH. A null value, meaning no items yet, counts as respected. The
        // threshold must be a Number.
        if (value != null && ((Number) value).doubleValue() > ((Number) getSLA().getThreshold()).doubleValue()) {
            return ThresholdEventType.SLA_BREACHED_HIGH;
        }
        return null;
    }
}
