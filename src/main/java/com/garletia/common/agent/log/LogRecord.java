/*
 * A serializable bean holding one captured log event. It records when the event happened, its
 * numeric level and a display label, the logger, class and method that produced it, the message,
 * and any throwable. Each field is set through its own setter and starts as null or zero. Readers
 * should therefore allow for values that were never filled in.
 */
package com.garletia.common.agent.log;

import java.io.Serializable;
import java.util.Date;

/**
 * A log record collected by a {@link LogRecordInterceptor}, as it is sent to the console.
 */
public class LogRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date timestamp;
    /**
     * Kept beside levelLabel. Nothing here keeps the number and the label consistent.
     */
    private int level;
    private String levelLabel;
    private String logger;
    private String methodName;
    private String className;
    private String message;
    /**
     * Null when the event had no throwable. Serializing the record also serializes this throwable.
     */
    private Throwable throwable;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelLabel() {
        return levelLabel;
    }

    public void setLevelLabel(String levelLabel) {
        this.levelLabel = levelLabel;
    }

    public String getLogger() {
        return logger;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
