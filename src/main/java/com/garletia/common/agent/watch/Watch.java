package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.SLA;

/**
 * Watches that an SLA is kept, and raises alerts to its {@link AlertHandler} when it is not.
 */
public interface Watch<T extends SLA> {

    void setSLA(T sla);

    T getSLA();

    void setAlertHandler(AlertHandler alertHandler);

    AlertHandler getAlertHandler();

    void setAlertType(String alertType);

    String getAlertType();

    /**
     * @return the id of the watch
     */
    String getName();

    /**
     * Starts watching, once the SLA, alert handler and alert type are set.
     */
    void initialise() throws Exception;

    void dispose();
}
