package com.garletia.common.agent.log;

/**
 * Hooks into a logging framework and hands each record it logs to its {@link LogRecordListener}.
 */
public interface LogRecordInterceptor {

    void install();

    void uninstall();

    void setLogRecordListener(LogRecordListener listener);
}
