package com.garletia.common.agent.watch;

import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;

/**
 * Makes the watch of one canned alert type.
 */
public interface WatchBuilder<T extends SLA> {

    Watch<T> newWatch(WatchInfo<T> watchInfo);
}
