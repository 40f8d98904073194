package com.garletia.common.agent.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Default {@link LogService} implementation.
 * <p>
 * This implementation takes as parameter a list of {@link LogRecordInterceptor}
 * instances on which to monitor for new log records. Additionally to read the
 * last list of logging entries the user of LogService must call to
 * {@link #getLastLogRecords(int)}.
 * <p>
 * This class keeps a list of the most recent log records and does it in a
 * <strong>thread safe</strong> way.
 * <p>
 * This class implements the {@link InitializingBean} and {@link DisposableBean}
 * so it will be <strong>automatically installed</strong> during the Spring
 * container initialization and will be <strong>automatically uninstalled</strong>
 * at the shutdown of it.
 * <p>
 * This class take care of automatically "uninstall" the log record interceptors
 * when this bean is destroyed using {@link #destroy()}.
 */
public class LogServiceImpl implements LogService, InitializingBean, DisposableBean {

    /** The list of the log record interceptors */
    private List<LogRecordInterceptor> interceptors;

    /** The list of log records */
    private final LinkedList<LogRecord> records = new LinkedList<LogRecord>();
    /** The lock of the log records */
    private final ReadWriteLock recordsLock = new ReentrantReadWriteLock();
    /** The index of the first record */
    private final AtomicInteger firstRecordIndex = new AtomicInteger(0);
    /** Maximum number of log records */
    private final int maxRecords;

    /** Default maximum number of records to keep */
    private final static int DEFAULT_MAX_RECORDS = 200;

    /** The listener for all interceptors */
    private final LogRecordListener listener = new LogRecordListener() {
        // Bounded buffer. When it is full the oldest record is dropped and firstRecordIndex
        // advances, so each record keeps a stable index. For example, with maxRecords 200 and 250
        // records received, the buffer holds indexes 50 to 249.
        public void logRecordCreated(LogRecordEvent re) {
            Lock writeLock = recordsLock.writeLock();
            writeLock.lock();
            try {
                // maxRecords must be positive. With zero, removeFirst is called on the empty list
                // and throws.
                if(records.size() >= maxRecords) {
                    records.removeFirst();
                    firstRecordIndex.incrementAndGet();
                }

                records.add(re.getLogRecord());
            } finally {
                writeLock.unlock();
            }
        }
    };


    /**
     * Creates a new instance with the given log record interceptors.
     *
     * @param interceptors the list of log record interceptors
     */
    public LogServiceImpl(List<LogRecordInterceptor> interceptors) {
        this(interceptors, DEFAULT_MAX_RECORDS);
    }

    /**
     * Creates a new instance with the given log record interceptors.
     *
     * @param interceptors  the list of log record interceptors
     * @param maxRecords    the max number of records to keep
     */
    public LogServiceImpl(List<LogRecordInterceptor> interceptors, int maxRecords) {
        this.interceptors = interceptors;
        this.maxRecords = maxRecords;
    }

    /**
     * This method will install the interceptors.
     *
     * @see InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // The listener is registered after installing, so records are kept only from then on.
        installInterceptors();
        registerListener();
    }

    /**
     * This method will uninstall the interceptors.
     *
     * @see DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        uninstallInterceptors();
        unregisterListener();
    }

    /**
     * Installs all {@link #getInterceptors()}.
     */
    private void installInterceptors() {
        for (LogRecordInterceptor li : getInterceptors()) {
            li.install();
        }
    }

    /**
     * Registers the listener in each of the {@link #getInterceptors()}.
     */
    private void registerListener() {
        for (LogRecordInterceptor li : getInterceptors()) {
            li.setLogRecordListener(listener);
        }
    }
    /**
     * Uninstalls all {@link #getInterceptors()}.
     */
    private void uninstallInterceptors() {
        for (LogRecordInterceptor li : getInterceptors()) {
            li.uninstall();
        }
    }

    /**
     * Unregisters the listener in each of the {@link #getInterceptors()}.
     */
    private void unregisterListener() {
        for (LogRecordInterceptor li : getInterceptors()) {
            li.setLogRecordListener(null);
        }
    }


    /**
     * Returns the list of log record interceptors.
     *
     * @return the list of log record interceptors
     */
    private List<LogRecordInterceptor> getInterceptors() {
        return interceptors;
    }

    /**
     * Returns the log records kept after the given record index.
     *
     * @param lastReceivedRecord the last received log record id
     * @return the last log records or an empty list if not new records are available
     */
    public Result getLastLogRecords(int lastReceivedRecord) {
        // lastReceivedRecord is the cursor returned by the previous call. If it equals the end
        // index, there is nothing new. If it falls outside the buffer, because older records were
        // dropped or it is past the end, the whole buffer is returned. Otherwise only the newer
        // tail is returned.
        Lock readLock = recordsLock.readLock();
        readLock.lock();
        try {
            // firstRecordIndex and the list size are read under the same read lock, so they are
            // consistent with each other.
            int firstRecordIndex = this.firstRecordIndex.intValue();
            List<LogRecord> recordsToSend;
            if (lastReceivedRecord != 0 && lastReceivedRecord == firstRecordIndex + records.size()) {
                recordsToSend = Collections.emptyList();
            } else {
                if (lastReceivedRecord < firstRecordIndex || lastReceivedRecord > firstRecordIndex + records.size()) {
                    recordsToSend = new ArrayList<LogRecord>(this.records);
                } else {
                    // For example, with first index 50, 200 records and cursor 240, this returns
                    // positions 190 to 199. The copy keeps the result independent of the list once
                    // the lock is released.
                    recordsToSend = new ArrayList<LogRecord>(this.records.subList(lastReceivedRecord - firstRecordIndex, records.size()));

                }
            }
            // The end index, the total number of records ever received, is the cursor for the next
            // call.
            return new Result(firstRecordIndex + records.size(), recordsToSend);
        } finally {
            readLock.unlock();
        }
    }

}
