package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.DefaultThresholdManager;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdManager;
import com.garletia.common.agent.sla.ThresholdSLA;

/**
 * A watch that reports threshold breaches to a {@link DefaultThresholdManager} on its alert handler.
 */
public abstract class AbstractThresholdWatch<T extends ThresholdSLA> extends AbstractWatch<T> {

    private ThresholdManager thresholdManager;

    @Override
    public void setAlertHandler(AlertHandler alertHandler) {
        super.setAlertHandler(alertHandler);
        this.thresholdManager = new DefaultThresholdManager(alertHandler);
    }

    /**
     * @param eventType the breach, or null when the SLA is respected
     */
    protected void handlePossibleBreach(Object target, Object value, ThresholdEventType eventType) {
        if (eventType == null) {
            thresholdManager.clear();
        } else {
            thresholdManager.breached(target, value, eventType, getSLA(), getAlertType());
        }
    }
}
