/*
 * Supplies the state every Watch needs: the SLA, the alert handler and the alert type, plus a
 * per-class logger. initialise and dispose are left as empty hooks for subclasses. The name is
 * read from the SLA's id, so getName throws NullPointerException until setSLA has been called.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.SLA;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The common state of a {@link Watch}, named by its SLA's id.
 */
public abstract class AbstractWatch<T extends SLA> implements Watch<T> {

    /**
     * Created from getClass(), so log lines carry the concrete subclass's name.
     */
    private final Log logger = LogFactory.getLog(getClass());

    private T sla;

    private AlertHandler alertHandler;

    private String alertType;

    public T getSLA() {
        return sla;
    }

    public void setSLA(T sla) {
        this.sla = sla;
    }

    public AlertHandler getAlertHandler() {
        return alertHandler;
    }

    public void setAlertHandler(AlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getName() {
        return sla.getId();
    }

    protected Log getLogger() {
        return logger;
    }

    /**
     * Empty by default. Subclasses override it to start watching.
     */
    public void initialise() throws Exception {
    }

    public void dispose() {
    }
}
