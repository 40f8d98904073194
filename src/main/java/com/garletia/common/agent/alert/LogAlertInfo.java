package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

/**
 * An alert for a log line that matched a log watch's regex.
 */
public class LogAlertInfo extends AlertInfo {

    private static final long serialVersionUID = 1L;

    private final String file;
    private final String line;

    public LogAlertInfo(Object source, SLA sla, String file, String line, String alertType) {
        super(source, sla, alertType);
        this.file = file;
        this.line = line;
    }

    public String getFile() {
        return file;
    }

    public String getLine() {
        return line;
    }
}
