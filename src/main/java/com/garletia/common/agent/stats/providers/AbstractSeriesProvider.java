/*
 * Copies a list of XY points into a sorted JFreeChart series, skipping the first point when
 * ignoreFirst is set.
 */
package com.garletia.common.agent.stats.providers;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public abstract class AbstractSeriesProvider implements SeriesProvider {

    protected Log logger = LogFactory.getLog(getClass());
    
    public boolean ignoreFirst;
    
    protected XYSeries toSeries(String legend, List<XYDataItem> stats) {

        // Sorted by x with duplicate x values refused, so addOrUpdate overwrites a repeated x:
        // points (1,5) then (1,7) leave one point (1,7).
        XYSeries series = new XYSeries(legend, true, false);
        
        int i = ignoreFirst ? 1 : 0;
        // Holds the list's monitor while copying, so writers that lock the same list cannot change
        // it mid-loop.
        synchronized(stats) {
            for (; i < stats.size(); i++) {
                XYDataItem item = stats.get(i);
                
                series.addOrUpdate(item.getX(), item.getY());
            }
        }
        
        return series;
    }
    
    public void setIgnoreFirst(boolean ignoreFirst) {
        this.ignoreFirst = ignoreFirst;
    }
}
