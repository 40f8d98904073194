package com.garletia.common.agent.log;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Receives the log records that a {@link LogRecordInterceptor} collects.
 */
public interface LogRecordListener extends EventListener {

    void logRecordCreated(LogRecordEvent event);

    /**
     * A log record, with the interceptor that collected it as its source.
     */
    class LogRecordEvent extends EventObject {

        private static final long serialVersionUID = 1L;

        private final LogRecord logRecord;

        public LogRecordEvent(Object source, LogRecord logRecord) {
            super(source);
            this.logRecord = logRecord;
        }

        public LogRecord getLogRecord() {
            return logRecord;
        }
    }
}
