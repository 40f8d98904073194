package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.SLA;

/**
 * A watch that a {@link PeriodicWatchScheduler} checks every period.
 */
public interface PeriodicWatch<T extends SLA> extends Watch<T> {

    long getPeriodMs();

    void checkValue();
}
