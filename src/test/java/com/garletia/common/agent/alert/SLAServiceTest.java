/*
 * Exercises the alert and SLA-watch services end to end. An AlertServiceImpl collects alerts, and
 * a MapSLAService is wired to it as the alert handler. Log watches created through the service
 * read files under target/sla-test-logs, and each test starts with that folder empty. Watches poll
 * on their own timing, so tests wait with awaitAlerts and then sleep past the watch period to show
 * that no further alert arrives. After each test every registered watch is deleted, so no watch
 * keeps polling the folder into the next test.
 */
package com.garletia.common.agent.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.sla.DefaultThresholdManager;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.LogWatch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SLAServiceTest {

    /**
     * JUnit builds a new instance for each test, so each test gets fresh alert and watch services.
     */
    private final AlertServiceImpl alerts = new AlertServiceImpl();
    private final MapSLAService service = new MapSLAService();
    private final File logs = new File("target/sla-test-logs");

    @Before
    public void wire() throws IOException {
        service.setAlertHandler(alerts);
        // Deleting and recreating the folder leaves no file from an earlier run for a new watch to
        // pick up.
        FileUtils.deleteDirectory(logs);
        logs.mkdirs();
    }

    @After
    public void deleteWatches() {
        for (WatchInfo<SLA> watch : service.getWatches()) {
            service.deleteWatch(watch.getId());
        }
    }

    /**
     * Builds info for the canned log watch type: regex is matched against new lines, and
     * filesExpression picks the files by wildcard.
     */
    private static WatchInfo<SLA> logWatch(String id, String regex, String files) {
        SLA sla = new SLA();
        sla.setId(id);
        sla.getProperties().put("regex", regex);
        sla.getProperties().put("filesExpression", files);
        WatchInfo<SLA> info = new WatchInfo<SLA>("canned.alert.type.log");
        info.setSLA(sla);
        return info;
    }

    private void append(String file, String text) throws IOException {
        // The true flag appends, so the file grows the way a log does instead of being rewritten.
        FileUtils.writeStringToFile(new File(logs, file), text, StandardCharsets.UTF_8, true);
    }

    @Test
    public void keepsAlertsUntilCleared() throws Exception {
        assertFalse(alerts.isAlertRaised());
        alerts.addAlert(new AlertInfo("source", null, "manual"));
        // onAlert and addAlert both land in the same list in call order, so index 1 below is the
        // onAlert one.
        alerts.onAlert(new AlertInfo("watch", null, "raised"));
        assertTrue(alerts.isAlertRaised());
        assertEquals(2, alerts.getAlerts().size());

        // getAndClear returns the alerts and empties the list in one call.
        List<AlertInfo> taken = alerts.getAndClear();
        assertEquals("raised", taken.get(1).getAlertType());
        assertFalse(alerts.isAlertRaised());

        alerts.addAlert(new AlertInfo("source", null, "manual"));
        alerts.clearAlerts();
        assertTrue(alerts.getAlerts().isEmpty());
    }

    @Test
    public void createsShowsReplacesAndDeletesWatches() throws Exception {
        String id = service.createWatch(logWatch("errors", "ERROR", "target/sla-test-logs/*.log"));
        // createWatch returns the SLA's id as the watch id.
        assertEquals("errors", id);
        assertTrue(service.isWatchRegistered("errors"));
        WatchInfo<SLA> shown = service.getWatch("errors");
        assertEquals(LogWatch.class.getName(), shown.getClassName());
        // 1000 ms is the period the log watch type gets when none is set.
        assertEquals(1000L, shown.getPeriodMs());
        assertEquals("ERROR", shown.getSLA().getProperties().get("regex"));

        // Saving under an existing id replaces the watch instead of adding a second one.
        service.saveOrUpdateWatch(logWatch("errors", "FATAL", "target/sla-test-logs/*.log"));
        assertEquals(1, service.getWatches().size());
        assertEquals("FATAL", service.getWatch("errors").getSLA().getProperties().get("regex"));
        // The file holds an ERROR line and a FATAL line; only the replacement's FATAL regex may
        // fire, which gives exactly one alert.
        append("app.log", "ERROR seen by the replaced watch only\nFATAL seen by the new one\n");
        MapSLAService.awaitAlerts(alerts);
        // Sleeping past one 1000 ms period gives a stale ERROR watch time to add a second alert if
        // it were still running.
        Thread.sleep(1500);
        assertEquals(1, alerts.getAlerts().size());
        assertEquals("FATAL seen by the new one", ((LogAlertInfo) alerts.getAlerts().get(0)).getLine());

        service.deleteWatch("errors");
        assertFalse(service.isWatchRegistered("errors"));
        // After the delete, a matching line must add nothing, so the count stays at 1.
        append("app.log", "FATAL after the delete\n");
        Thread.sleep(1500);
        assertEquals(1, alerts.getAlerts().size());
        try {
            service.getWatch("errors");
            fail("found a deleted watch");
        } catch (ItemNotFoundException expected) {
        }
        try {
            // An unknown alert type is refused with IllegalArgumentException.
            service.createWatch(new WatchInfo<SLA>("canned.alert.type.unknown"));
            fail("made a watch of an unknown type");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void raisesALogAlertForEachNewMatchingLineInEveryFile() throws Exception {
        // Written before the watch exists, so this line must not alert; only lines appended
        // afterwards count.
        append("old.log", "ERROR before the watch\n");
        // The pattern holds a non-ASCII word, so the match depends on the file being decoded as
        // UTF-8.
        service.createWatch(logWatch("log", "ERROR|überlauf", "target/sla-test-logs/*.log"));
        append("old.log", "INFO fine\nERROR disk full\n");
        // empty lines are read past in the same pass; lines are decoded before they are matched
        append("new.log", "\n\n\n\nSpeicherüberlauf im Puffer\n");

        MapSLAService.awaitAlerts(alerts);
        Thread.sleep(1500);
        List<AlertInfo> raised = alerts.getAlerts();
        // Two alerts, one per file: the ERROR line in old.log and the überlauf line in new.log.
        assertEquals(2, raised.size());
        for (AlertInfo alert : raised) {
            LogAlertInfo logAlert = (LogAlertInfo) alert;
            assertEquals("canned.alert.type.log", logAlert.getAlertType());
            String expected = logAlert.getFile().endsWith("old.log") ? "ERROR disk full" : "Speicherüberlauf im Puffer";
            assertEquals(expected, logAlert.getLine());
            // The reported file is the canonical path of that file inside the test folder.
            assertEquals(new File(logs, new File(logAlert.getFile()).getName()).getCanonicalPath(), logAlert.getFile());
        }

        // a file truncated below the read position is read again from its start
        alerts.clearAlerts();
        // Writing without the append flag makes old.log shorter than the position already read.
        FileUtils.writeStringToFile(new File(logs, "old.log"), "ERROR rotated\n", StandardCharsets.UTF_8);
        assertEquals("ERROR rotated", ((LogAlertInfo) MapSLAService.awaitAlerts(alerts).get(0)).getLine());
    }

    @Test
    public void alertsOncePerBreachAndAgainAfterClear() {
        // The manager reports straight to the alert service, with no watch involved.
        DefaultThresholdManager manager = new DefaultThresholdManager(alerts);
        ThresholdSLA sla = new ThresholdSLA();
        manager.breached("pool", 90L, ThresholdEventType.SLA_BREACHED_HIGH, sla, "type");
        // A second high breach on the same key while the first still stands raises nothing, and
        // the alert keeps the first value, 90.
        manager.breached("pool", 95L, ThresholdEventType.SLA_BREACHED_HIGH, sla, "type");
        assertEquals(1, alerts.getAlerts().size());
        assertEquals(90L, alerts.getAlerts().get(0).getValue());

        // clear forgets the standing breach, so 99 raises a second alert.
        manager.clear();
        manager.breached("pool", 99L, ThresholdEventType.SLA_BREACHED_HIGH, sla, "type");
        assertEquals(2, alerts.getAlerts().size());
    }
}
