/*
 * Runs one pass of a log watch from start to end. main stores a regex and a *.log pattern in an
 * SLA and registers a watch for it with createWatch. It then appends a line to app.log, waits, and
 * deletes the watch. MapSLAService keeps registered watches in a map keyed by name, initialising
 * each one before storing it and disposing it on removal. main then prints the alerts held by the
 * AlertServiceImpl that was set as the alert handler, followed by a listing of the folder.
 */
import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.alert.AbstractSLAServiceImpl;
import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.AlertServiceImpl;
import com.garletia.common.agent.alert.LogAlertInfo;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.RelativeFileService;
import com.garletia.common.agent.file.SystemFileService;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.watch.Watch;

import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches a folder's *.log files for a regex, appends a line to one of them, prints the alerts
 * raised, then lists the folder.
 * Usage: java -cp CLASSPATH example/AgentExample.java FOLDER REGEX LINE
 */
public class AgentExample {

    /** The product's part: watches kept in a map, initialised on register, disposed on unregister. */
    static class MapSLAService extends AbstractSLAServiceImpl<SLA> {

        /**
         * Keys are watch names. ConcurrentHashMap lets the hooks run from different threads
         * without extra locking, and it rejects null names or watches.
         */
        private final Map<String, Watch<SLA>> watches = new ConcurrentHashMap<String, Watch<SLA>>();

        protected List<Watch<SLA>> doGetWatches() {
            // Copies the values, so the caller gets a snapshot that later registrations and
            // removals do not change.
            return new ArrayList<Watch<SLA>>(watches.values());
        }

        protected Watch<SLA> doGetWatch(String watchId) throws ItemNotFoundException {
            Watch<SLA> watch = watches.get(watchId);
            // An unknown id throws ItemNotFoundException instead of returning null.
            if (watch == null) {
                throw new ItemNotFoundException("No watch " + watchId);
            }
            return watch;
        }

        protected boolean doIsWatchRegistered(String watchId) {
            return watches.containsKey(watchId);
        }

        protected void doRegisterWatch(String name, Watch<SLA> watch) throws Exception {
            // Because initialise runs before put, a watch whose initialise throws is never stored.
            // put replaces any watch already held under that name.
            watch.initialise();
            watches.put(name, watch);
        }

        protected Watch<SLA> doUnregisterWatch(String watchId) {
            Watch<SLA> watch = watches.remove(watchId);
            // An unknown id disposes nothing and returns null.
            if (watch != null) {
                watch.dispose();
            }
            return watch;
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects three arguments: folder, regex and line. Fewer than three throws
        // ArrayIndexOutOfBoundsException.
        String folder = args[0];
        new java.io.File(folder).mkdirs();

        AlertServiceImpl alerts = new AlertServiceImpl();
        MapSLAService slaService = new MapSLAService();
        slaService.setAlertHandler(alerts);

        SLA sla = new SLA();
        sla.setId("log-watch");
        sla.getProperties().put("regex", args[1]);
        sla.getProperties().put("filesExpression", folder + "/*.log");
        // WatchInfo takes its id from the SLA, so log-watch is the id that deleteWatch uses below.
        WatchInfo<SLA> watchInfo = new WatchInfo<SLA>("canned.alert.type.log");
        watchInfo.setSLA(sla);
        slaService.createWatch(watchInfo);

        // Opens app.log in append mode, so existing lines are kept. The finally block closes the
        // writer even if write throws.
        Writer log = new FileWriter(new java.io.File(folder, "app.log"), true);
        try {
            log.write(args[2] + System.lineSeparator());
        } finally {
            log.close();
        }
        // The pause gives the watch time to see the new line before it is deleted.
        Thread.sleep(1500);
        slaService.deleteWatch("log-watch");

        for (AlertInfo alert : alerts.getAlerts()) {
            // Casts every alert to LogAlertInfo, so an alert of any other class here throws
            // ClassCastException.
            LogAlertInfo logAlert = (LogAlertInfo) alert;
            System.out.println("ALERT " + logAlert.getFile() + ": " + logAlert.getLine());
        }

        RelativeFileService files = new RelativeFileService(new SystemFileService());
        for (File file : files.list(folder)) {
            // The DIR and FILE labels are padded to the same width, so the names line up.
            System.out.println((file.isDirectory() ? "DIR  " : "FILE ") + file.getName() + " " + file.getSize());
        }
    }
}
