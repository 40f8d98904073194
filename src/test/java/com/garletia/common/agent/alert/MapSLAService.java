package com.garletia.common.agent.alert;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.watch.Watch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The product's part of an SLA service, as the tests wire it: watches in a map, initialised when
 * registered and disposed when unregistered.
 */
public class MapSLAService extends AbstractSLAServiceImpl<SLA> {

    private final Map<String, Watch<SLA>> watches = new ConcurrentHashMap<String, Watch<SLA>>();

    @Override
    protected List<Watch<SLA>> doGetWatches() {
        return new ArrayList<Watch<SLA>>(watches.values());
    }

    @Override
    protected Watch<SLA> doGetWatch(String watchId) throws ItemNotFoundException {
        Watch<SLA> watch = watches.get(watchId);
        if (watch == null) {
            throw new ItemNotFoundException("No watch " + watchId);
        }
        return watch;
    }

    @Override
    protected boolean doIsWatchRegistered(String watchId) {
        return watches.containsKey(watchId);
    }

    @Override
    protected void doRegisterWatch(String name, Watch<SLA> watch) throws Exception {
        watch.initialise();
        watches.put(name, watch);
    }

    @Override
    protected Watch<SLA> doUnregisterWatch(String watchId) {
        Watch<SLA> watch = watches.remove(watchId);
        if (watch != null) {
            watch.dispose();
        }
        return watch;
    }

    /**
     * Waits up to ten seconds for the alert handler to hold at least one alert.
     */
    public static List<AlertInfo> awaitAlerts(AlertServiceImpl alerts) throws Exception {
        for (int i = 0; i < 100 && !alerts.isAlertRaised(); i++) {
            Thread.sleep(100);
        }
        return alerts.getAlerts();
    }
}
