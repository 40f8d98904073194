package com.garletia.common.agent.alert;

import java.util.List;

/**
 * Keeps the alerts raised until they are read.
 */
public interface AlertService {

    boolean isAlertRaised() throws Exception;

    void addAlert(AlertInfo alert);

    List<AlertInfo> getAlerts();

    /**
     * @return the alerts, which are removed
     */
    List<AlertInfo> getAndClear();

    void clearAlerts();
}
