package com.garletia.common.agent.log.jul;

import com.garletia.common.agent.log.AbstractLogRecordInterceptor;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Java Util Logging implementation of {@link LogRecordInterceptor}.  It uses
 * a custom JUL handler and removes it on uninstall.
 * 
 */
public class LogRecordInterceptorImpl extends AbstractLogRecordInterceptor {

	/** Substitutes the parameters of each record's message and localises it */
	private final Formatter formatter = new SimpleFormatter();

	/** The handler attached to the root logger */

	private final Handler handler = new Handler() {
		// Runs on the logging thread. Every record reaching the handler is forwarded, because
		// publish applies no level check of its own.
		@Override
		public void publish(LogRecord record) {
			fireLogRecord(toLogRecord(record));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() throws SecurityException {
		}
	};

	/***************************************************
	 * @see {@link LogRecordInterceptor#install()}
	 * @see java.util.logging.Logger#addHandler(Handler)
	 **************************************************/
	public void install() {
		Logger.getLogger("").addHandler(handler);
	}

	/**************************************************
	 * @see {@link LogRecordInterceptor#uninstall()}
	 * @see java.util.logging.Logger#removeHandler(Handler)
	 *************************************************/
	public void uninstall() {
		// Removes the same handler instance that install added.
		Logger.getLogger("").removeHandler(handler);
	}

	/********************************************************************************************************
	 * This method will create a {@link com.garletia.common.agent.log.LogRecord}
	 * from a {@link java.util.logging.LogRecord}.
	 *
	 * @param jdkLogRecord
	 *            the JDK log record
	 *
	 * @return the agent log record
	 *********************************************************************************************************/
	protected com.garletia.common.agent.log.LogRecord toLogRecord(
			LogRecord jdkLogRecord) {

		com.garletia.common.agent.log.LogRecord logRecord = new com.garletia.common.agent.log.LogRecord();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(jdkLogRecord.getMillis());
		logRecord.setTimestamp(calendar.getTime());
		logRecord.setLevel(jdkLogRecord.getLevel().intValue());
        logRecord.setLevelLabel(jdkLogRecord.getLevel().getName());
		logRecord.setLogger(jdkLogRecord.getLoggerName());
		logRecord.setMethodName(jdkLogRecord.getSourceMethodName());
		logRecord.setClassName(jdkLogRecord.getSourceClassName());
		logRecord.setMessage(formatter.formatMessage(jdkLogRecord));
		logRecord.setThrowable(jdkLogRecord.getThrown());
		return logRecord;
	}


}
