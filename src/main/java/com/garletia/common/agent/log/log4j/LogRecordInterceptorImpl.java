/*
 * Feeds log4j events into the shared log-record pipeline of AbstractLogRecordInterceptor. install
 * attaches one private appender to the root logger, so events reaching the root logger's appenders
 * are turned into LogRecord objects by toLogRecord and passed to fireLogRecord. uninstall detaches
 * that same appender instance.
 */
package com.garletia.common.agent.log.log4j;

import com.garletia.common.agent.log.AbstractLogRecordInterceptor;
import com.garletia.common.agent.log.LogRecord;

import java.util.Calendar;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LogRecordInterceptorImpl extends AbstractLogRecordInterceptor {

    /**
     * One instance is kept for the object's lifetime, so removeAppender in uninstall finds exactly
     * the appender that install added.
     */
    private final Appender appender = new AppenderSkeleton() {

        {
            setName(LogRecordInterceptorImpl.class.getSimpleName() + "-Appender");
        }

        @Override
        protected void append(LoggingEvent event) {
            fireLogRecord(toLogRecord(event));
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed because events are copied field by field into LogRecord objects
            // rather than formatted as text.
            return false;
        }

        @Override
        public void close() {
        }
    };

    @Override
    public void install() {
        Logger.getRootLogger().addAppender(appender);
    }

    @Override
    public void uninstall() {
        Logger.getRootLogger().removeAppender(appender);
    }

    /**
     * Builds a fresh LogRecord per event, with the event time in milliseconds converted to a Date.
     * The throwable is set only when the event carries one, so records without an exception keep
     * LogRecord's default.
     */
    protected LogRecord toLogRecord(LoggingEvent event) {
        LogRecord logRecord = new LogRecord();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.timeStamp);
        logRecord.setTimestamp(calendar.getTime());
        logRecord.setLevel(event.getLevel().toInt());
        logRecord.setLevelLabel(event.getLevel().toString());
        logRecord.setLogger(event.getLoggerName());
        logRecord.setMethodName(event.getLocationInformation().getMethodName());
        logRecord.setClassName(event.getLocationInformation().getClassName());
        logRecord.setMessage(event.getRenderedMessage());

        ThrowableInformation throwable = event.getThrowableInformation();
        if (throwable != null) {
            logRecord.setThrowable(throwable.getThrowable());
        }

        return logRecord;
    }

}
