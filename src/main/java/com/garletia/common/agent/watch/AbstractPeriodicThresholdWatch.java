/*
 * Runs one threshold check per call: it gets a target object, reads a value from it, asks the
 * subclass whether that value breaches the SLA, and hands the verdict to handlePossibleBreach.
 * Subclasses supply only the three abstract steps and the period.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;

public abstract class AbstractPeriodicThresholdWatch<T extends ThresholdSLA> extends AbstractThresholdWatch<T> implements PeriodicWatch<T> {

    private long periodMs;

    public AbstractPeriodicThresholdWatch(long periodMs) {
        super();
        this.periodMs = periodMs;
    }

    @Override
    public long getPeriodMs() {
        return periodMs;
    }

    public void setPeriodMs(long periodMs) {
        this.periodMs = periodMs;
    }

    @Override
    public final void checkValue() {
        Object targetObject = getTargetObject();
        
        try {
            
            Object attributeValue = getValue(targetObject);
            checkBreach(targetObject, attributeValue);
        } catch (Exception e) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("Failed to check value for SLA " + getSLA().getId(), e);
            }
        }
    }
    
    public void checkBreach(Object targetObject, Object attributeValue) {
        // isBreached returns null while the SLA is respected, so handlePossibleBreach also sees
        // the cases with no breach.
        handlePossibleBreach(targetObject, attributeValue, isBreached(attributeValue));
    }
    
    /**
     * 
     * @param obj the value read from the target object.
     * @return the type of breach, if the SLA is not respected.
     */
    protected abstract ThresholdEventType isBreached(Object obj);
    
    protected abstract Object getValue(Object targetObject) throws Exception;
    
    protected abstract Object getTargetObject();
}
