/*
 * Keeps one listener and passes each fired record to it, wrapped in an event; with no listener
 * set, the record is dropped.
 */
package com.garletia.common.agent.log;

public abstract class AbstractLogRecordInterceptor implements LogRecordInterceptor {

    // Volatile so that listener changes are visible to the notifying threads
    // without explicit synchronization.
    private volatile LogRecordListener listener;

    public void setLogRecordListener(LogRecordListener listener) {
        this.listener = listener;
    }

    protected final void fireLogRecord(LogRecord logRecord) {

        // The local copy keeps a concurrent reset to null from landing between the check and the
        // call.
        LogRecordListener listener = this.listener;
        if(listener != null) {
            listener.logRecordCreated(createLogRecordEvent(logRecord));
        }
    }

    protected LogRecordListener.LogRecordEvent createLogRecordEvent(LogRecord logRecord) {
        return new LogRecordListener.LogRecordEvent(this, logRecord);
    }
}
