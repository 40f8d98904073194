package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.AlertInfo;

/**
 * Takes the alerts that watches raise.
 */
public interface AlertHandler {

    void onAlert(AlertInfo alert);
}
