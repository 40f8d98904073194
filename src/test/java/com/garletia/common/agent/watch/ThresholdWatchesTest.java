/*
 * Tests threshold watches end to end: each test builds a watch with the `watch` helper, hands it
 * to a `MapSLAService`, then waits on the wired `AlertServiceImpl` and checks the event type,
 * source or value. `wire` connects the alert handler and the platform MBean server before each
 * test. `deleteWatches` removes every watch after each test. The cases cover JMX attribute
 * comparisons, a stats-store watch reached through a Spring context, and low-memory watches
 * triggered by filling the heap.
 */
package com.garletia.common.agent.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garletia.common.agent.Probe;
import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.AlertServiceImpl;
import com.garletia.common.agent.alert.MapSLAService;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.common.agent.watch.jmx.GaugeBasedMemoryWatch;
import com.garletia.common.agent.watch.jmx.NotificationBasedLowMemoryWatch;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.jfree.data.xy.XYDataItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class ThresholdWatchesTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own alert service
     * and SLA service.
     */
    private final AlertServiceImpl alerts = new AlertServiceImpl();
    private final MapSLAService service = new MapSLAService();

    @Before
    public void wire() {
        service.setAlertHandler(alerts);
        service.setMBeanServer(ManagementFactory.getPlatformMBeanServer());
    }

    @After
    public void deleteWatches() {
        // Removing each watch by id keeps a watch from one test from raising alerts in the next.
        for (WatchInfo<SLA> watch : service.getWatches()) {
            service.deleteWatch(watch.getId());
        }
    }

    /**
     * Reads `properties` as key/value pairs, so an odd count such as ("a", "b", "c") reads index 3
     * and throws. The type doubles as the SLA id, and the watch is polled every 100 ms.
     */
    private static WatchInfo<SLA> watch(String type, Object threshold, String... properties) {
        ThresholdSLA sla = new ThresholdSLA();
        sla.setId(type);
        sla.setThreshold(threshold);
        for (int i = 0; i < properties.length; i += 2) {
            sla.getProperties().put(properties[i], properties[i + 1]);
        }
        WatchInfo<SLA> info = new WatchInfo<SLA>(type);
        info.setSLA(sla);
        info.setPeriodMs(100);
        return info;
    }

    /**
     * Only the first raised alert is checked, and it must be a high breach.
     */
    private AlertInfo awaitHighBreach() throws Exception {
        List<AlertInfo> raised = MapSLAService.awaitAlerts(alerts);
        assertFalse("no alert", raised.isEmpty());
        AlertInfo alert = raised.get(0);
        assertEquals(ThresholdEventType.SLA_BREACHED_HIGH, alert.getEventType());
        return alert;
    }

    @Test
    public void alertsWhenAnMBeanAttributeIsAboveTheThreshold() throws Exception {
        // The probe reports 90, which is greater than the threshold of 80, so the watch should
        // fire with the probe's name as source and 90 as a long value.
        ObjectName probe = new Probe(90).register("threshold");
        service.createWatch(watch("JMX_ATTRIBUTE", "80", "jmx.objectName", probe.toString(),
                "jmx.attribute", "Value", "comparison.type", ">"));
        AlertInfo alert = awaitHighBreach();
        assertEquals(probe, alert.getSource());
        assertEquals(90L, alert.getValue());

        // a non-numeric attribute is compared by its text
        service.deleteWatch("JMX_ATTRIBUTE");
        // Clearing here stops `awaitAlerts` from returning the first watch's alert again.
        alerts.clearAlerts();
        // The memory MXBean's `Verbose` attribute is matched against the text "false" with "=",
        // which is expected to give a generic breach rather than a high one.
        service.createWatch(watch("JMX_ATTRIBUTE", "false", "jmx.objectName", "java.lang:type=Memory",
                "jmx.attribute", "Verbose", "comparison.type", "="));
        assertEquals(ThresholdEventType.SLA_BREACHED_GENERIC, MapSLAService.awaitAlerts(alerts).get(0).getEventType());
    }

    @Test
    public void refusesAnUnknownComparisonSign() throws Exception {
        ObjectName probe = new Probe(90).register("sign");
        try {
            service.createWatch(watch("JMX_ATTRIBUTE", "80", "jmx.objectName", probe.toString(),
                    "jmx.attribute", "Value", "comparison.type", ">="));
            fail("accepted >=");
        } catch (RuntimeException expected) {
            // `createWatch` reports the rejected sign as an `IllegalArgumentException` wrapped in
            // a `RuntimeException`.
            assertEquals(IllegalArgumentException.class, expected.getCause().getClass());
        }
    }

    @Test
    public void alertsWhenTheNewestStatisticIsAboveTheThreshold() throws Exception {
        StatsDataStore store = new StatsDataStore();
        StaticApplicationContext context = new StaticApplicationContext();
        // The store is registered under the name "statsDataStore" and the context is refreshed
        // before the service receives it.
        context.getBeanFactory().registerSingleton("statsDataStore", store);
        context.refresh();
        service.setApplicationContext(context);

        service.createWatch(watch("canned.alert.type.stats", 50L, "statName", "requests"));
        // The newest item is 60, so the alert carries 60.0 rather than the larger, older 80. Both
        // values exceed 50.
        store.getStats("requests").add(new XYDataItem(1, 80));
        store.getStats("requests").add(new XYDataItem(2, 60));
        assertEquals(60.0, awaitHighBreach().getValue());
    }

    @Test
    public void alertsOnLowMemoryThroughPoolNotifications() throws Exception {
        // no memory.pool: every pool
        service.createWatch(watch("canned.alert.type.lowMemory", 1L));
        // With no pool named, the notification-based watch class is the one chosen.
        assertEquals(NotificationBasedLowMemoryWatch.class.getName(), service.getWatches().get(0).getClassName());
        fillMemoryUntilAlerted();
    }

    @Test
    public void aWatchOnAnotherPoolDoesNotStopTheAlert() throws Exception {
        String heapPool = null;
        // Keeps the last heap pool that supports usage thresholds. The value stays null if there
        // is none.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                heapPool = pool.getName();
            }
        }
        WatchInfo<SLA> other = watch("canned.alert.type.lowMemory", 1L, "memory.pool", "No Such Pool");
        // A distinct id is given because both watches would otherwise share the id
        // "canned.alert.type.lowMemory".
        other.getSLA().setId("other");
        service.createWatch(other);
        service.createWatch(watch("canned.alert.type.lowMemory", 1L, "memory.pool", heapPool));
        fillMemoryUntilAlerted();
    }

    @Test
    public void alertsOnLowMemoryThroughGaugeMonitors() throws Exception {
        // Replaces the builder for this type, so the low-memory watch becomes gauge based.
        service.registerWatchBuilder("canned.alert.type.lowMemory", new WatchBuilder<ThresholdSLA>() {
            public Watch<ThresholdSLA> newWatch(WatchInfo<ThresholdSLA> info) {
                return new GaugeBasedMemoryWatch();
            }
        });
        service.createWatch(watch("canned.alert.type.lowMemory", 1, "memory.pool", "any"));
        fillMemoryUntilAlerted();
    }

    private void fillMemoryUntilAlerted() throws Exception {
        List<byte[]> kept = new ArrayList<byte[]>();
        // Runs at most 50 rounds. Each round keeps 2 << 20 = 2,097,152 bytes, so up to about 100
        // MiB is held. The loop stops early once an alert is raised, and the sleep matches the 100
        // ms watch period.
        for (int i = 0; i < 50 && !alerts.isAlertRaised(); i++) {
            kept.add(new byte[2 << 20]);
            System.gc();
            Thread.sleep(100);
        }
        // Even after the loop, a high breach must still arrive.
        awaitHighBreach();
    }
}
