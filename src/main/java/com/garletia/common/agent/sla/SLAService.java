package com.garletia.common.agent.sla;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.alert.WatchInfo;

import java.util.List;

/**
 * Manages the watches that keep SLAs, each named by its SLA's id.
 */
public interface SLAService<T extends SLA> {

    List<WatchInfo<T>> getWatches();

    WatchInfo<T> getWatch(String watchId) throws ItemNotFoundException;

    boolean isWatchRegistered(String watchId);

    /**
     * Creates the watch, replacing a registered one with the same id.
     *
     * @return the id of the watch
     */
    String saveOrUpdateWatch(WatchInfo<T> watchInfo);

    /**
     * @return the id of the watch
     */
    String createWatch(WatchInfo<T> watchInfo);

    void deleteWatch(String watchId);
}
