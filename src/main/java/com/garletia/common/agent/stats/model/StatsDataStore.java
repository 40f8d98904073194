package com.garletia.common.agent.stats.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jfree.data.xy.XYDataItem;

/**
 * Keeps the collected items of each statistic by name. Code that reads or changes a list as a whole
 * holds the lock of that list.
 */
public class StatsDataStore {

    private final ConcurrentMap<String, List<XYDataItem>> stats = new ConcurrentHashMap<String, List<XYDataItem>>();

    /**
     * @return the items of the statistic, an empty list made on first use
     */
    public List<XYDataItem> getStats(String statisticName) {
        List<XYDataItem> items = stats.get(statisticName);
        if (items == null) {
            stats.putIfAbsent(statisticName, Collections.synchronizedList(new ArrayList<XYDataItem>()));
            items = stats.get(statisticName);
        }
        return items;
    }
}
