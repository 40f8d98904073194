/*
 * Tests JMX browsing and statistics collection against the platform MBeanServer. One Quartz
 * scheduler is shared by the whole class, and each test gets a fresh StatsDataStore. Probe MBeans
 * supply a Value attribute that the test controls. Scheduled collectors write samples into the
 * store, and waitForNewest polls the stored series until the expected newest value appears. A
 * collector bean and a series provider are also driven directly, to check delta tracking and
 * dropping the first chart point.
 */
package com.garletia.common.agent.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.common.agent.Probe;
import com.garletia.common.agent.stats.collectors.JmxStatsCollectorBean;
import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.common.agent.stats.providers.AbstractSeriesProvider;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class JmxServiceImplTest {

    /**
     * Static, so it starts once for all tests and shuts down after them; each test's service is
     * handed this one instance.
     */
    private static Scheduler scheduler;

    private final StatsDataStore store = new StatsDataStore();
    private final JmxServiceImpl service = new JmxServiceImpl();

    @BeforeClass
    public static void startScheduler() throws Exception {
        // Stops Quartz from checking for updates during the test run.
        System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        scheduler = new StdSchedulerFactory().getScheduler();
        scheduler.start();
    }

    @AfterClass
    public static void stopScheduler() throws Exception {
        // true waits for running jobs to finish before returning.
        scheduler.shutdown(true);
    }

    @Before
    public void wire() {
        service.setMBeanServer(ManagementFactory.getPlatformMBeanServer());
        service.setStatsDataStore(store);
        service.setScheduler(scheduler);
    }

    /**
     * Builds a collector that reads the probe's Value attribute with period 1; trackDelta chooses
     * stored differences over raw readings.
     */
    private static JmxCollectorInfo collector(String id, ObjectName objectName, boolean trackDelta) {
        JmxCollectorInfo info = new JmxCollectorInfo();
        info.setId(id);
        info.setObjectName(objectName.toString());
        info.setAttribute("Value");
        info.setPeriod(1);
        info.setTrackDelta(trackDelta);
        return info;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, and returns the newest value by then, or
     * NaN when the list is empty, so a timeout shows up as a failed assert in the caller.
     */
    private double waitForNewest(String statistic, double expected) throws InterruptedException {
        List<XYDataItem> items = store.getStats(statistic);
        double newest = Double.NaN;
        for (int i = 0; i < 100 && newest != expected; i++) {
            Thread.sleep(100);
            // The list is locked while it is read, because the collector job appends to it from a
            // scheduler thread.
            synchronized (items) {
                newest = items.isEmpty() ? Double.NaN : items.get(items.size() - 1).getYValue();
            }
        }
        return newest;
    }

    @Test
    public void browsesDomainsAndMBeans() throws Exception {
        assertTrue(service.getDomains().contains("java.lang"));
        assertTrue(service.getMBeansForDomain("java.lang").contains(new ObjectName("java.lang:type=Runtime")));
    }

    @Test
    public void readsAttributesAndMasksTheFilteredOnes() throws Exception {
        // A filtered attribute keeps its key but shows [HIDDEN] instead of its value.
        service.setFilteredAttributes(Collections.singletonList("VmVendor"));
        Map<String, String> attributes = service.getAttributes("java.lang:type=Runtime");
        assertEquals("[HIDDEN]", attributes.get("VmVendor"));
        assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), attributes.get("VmName"));
    }

    @Test
    public void collectsReplacesAndDeletesCollectorJobs() throws Exception {
        // Distinct names keep the probes apart in the platform MBeanServer, which outlives each
        // test.
        ObjectName first = new Probe(42).register("collected");
        ObjectName second = new Probe(7).register("replacement");

        service.setJmxCollectors(Arrays.asList(collector("heap", first, false)));
        assertEquals(42.0, waitForNewest("heap", 42.0), 0.0);

        // Setting a collector with an existing id replaces its job, so only one job named heap
        // remains.
        service.setJmxCollector(collector("heap", second, false));
        assertEquals(Arrays.asList("heap"), Arrays.asList(scheduler.getJobNames(Scheduler.DEFAULT_GROUP)));
        assertEquals(7.0, waitForNewest("heap", 7.0), 0.0);

        service.deleteJmxCollector("heap");
        // Deleting the collector removes its job from the scheduler's default group.
        assertEquals(0, scheduler.getJobNames(Scheduler.DEFAULT_GROUP).length);
    }

    @Test
    public void storesDifferencesWithTrackDeltaAndSkipsAFailedRead() throws Exception {
        Probe probe = new Probe(10);
        JmxStatsCollectorBean collector = new JmxStatsCollectorBean();
        collector.setMBeanServer(ManagementFactory.getPlatformMBeanServer());
        collector.setStatsDataStore(store);
        collector.setObjectName(probe.register("delta").toString());
        collector.setAttribute("Value");
        collector.setStatisticName("delta");
        // maxSeries 2 keeps only the two newest items.
        collector.setMaxSeries(2);
        collector.setTrackDelta(true);

        // Readings 10, 15 and 25 give differences 5 (15 − 10) and 10 (25 − 15), the two items left
        // under maxSeries 2.
        collector.collect();
        probe.value = 15;
        collector.collect();
        probe.value = 25;
        collector.collect();
        List<XYDataItem> items = store.getStats("delta");
        assertEquals(2, items.size());
        assertEquals(5.0, items.get(0).getYValue(), 0.0);
        assertEquals(10.0, items.get(1).getYValue(), 0.0);

        // A missing attribute makes the read fail; collect still returns and stores nothing, so
        // two items remain.
        collector.setAttribute("Missing");
        collector.collect();
        assertEquals(2, items.size());
    }

    @Test
    public void chartsAStatisticWithoutItsFirstItem() {
        List<XYDataItem> items = store.getStats("chart");
        items.add(new XYDataItem(1000, 3));
        items.add(new XYDataItem(2000, 4));
        items.add(new XYDataItem(3000, 6));
        // An anonymous subclass turns on ignoreFirst in its initialiser and calls toSeries from a
        // method of its own.
        XYSeries series = new AbstractSeriesProvider() {
            {
                setIgnoreFirst(true);
            }

            XYSeries chart() {
                return toSeries("chart", store.getStats("chart"));
            }
        }.chart();
        // ignoreFirst drops the point at x 1000, leaving y values 4 and 6.
        assertEquals(2, series.getItemCount());
        assertEquals(4.0, series.getY(0).doubleValue(), 0.0);
        assertEquals(6.0, series.getY(1).doubleValue(), 0.0);
    }
}
