/*
 * Runs a periodic watch's checkValue on one low-priority daemon thread. The constructor takes the
 * watch's period, or 5000 ms when the watch reports 0. start builds the executor and schedules a
 * PeriodicTask. Each task run calls checkValue and logs any Throwable. stop interrupts the thread
 * and shuts the executor down.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.SLA;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that handles the periodic check using an executor service. 
 */
public class PeriodicWatchScheduler {

    public static final long DEFAULT_PERIOD_MS = 5000;

    protected ScheduledExecutorService executor;

    private final Log logger = LogFactory.getLog(getClass());

    private final PeriodicWatch<? extends SLA> watch;

    private long periodMs = DEFAULT_PERIOD_MS;

    public PeriodicWatchScheduler(PeriodicWatch<? extends SLA> watch) {
        this.watch = watch;
        // A negative period is kept, and start then throws IllegalArgumentException because
        // scheduleWithFixedDelay needs a positive delay.
        if (watch.getPeriodMs() != 0) {
            this.periodMs = watch.getPeriodMs();
        }
    }

    /**
     * Checks the watch.
     */
    public void checkValue() {
        watch.checkValue();
    }

    /**
     * Starts the periodic watch.
     */
    public void start() {

        if (logger.isDebugEnabled()) {
            logger.debug("Starting " + watch.getName());
        }

        executor = createExecutor(createThreadFactory());

        // The first check comes one period after start. Each later check starts a period after the
        // previous one ends, so slow checks never overlap.
        executor.scheduleWithFixedDelay(new PeriodicTask(),
                periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the periodic watch if not already stopped.
     */
    public void stop() {

        if (logger.isDebugEnabled()) {
            logger.debug("Stopping " + watch.getName());
        }

        if (executor != null && !executor.isTerminated() && !executor.isShutdown()) {
            // shutdownNow interrupts a running check and drops pending runs. PeriodicTask tests
            // that interrupt flag before each check.
            executor.shutdownNow();
        }
    }
    
    public long getPeriodMs() {
        return periodMs;
    }
    
    public PeriodicWatch<? extends SLA> getWatch() {
        return watch;
    }

    protected ScheduledExecutorService createExecutor(
            ThreadFactory threadFactory) {
        return Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    /**
     * Creates a ThreadFactory that sets the name<br/>
     * <code><em>watch name</em>-<em>thread number</em></code>,<br/>
     * sets it as a daemon thread with min priority.<br/>
     * 
     * @return the thread factory to be used.
     */
    protected ThreadFactory createThreadFactory() {
        return new ThreadFactory() {
            // The counter belongs to this factory and starts at 1, so the first thread is named,
            // for example, "mywatch-1".
            final AtomicLong counter = new AtomicLong();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = Executors.defaultThreadFactory().newThread(
                        runnable);
                thread.setName(String.format("%s-%d", watch.getName(),
                        counter.incrementAndGet()));
                // As a daemon, the thread never keeps the JVM from exiting.
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        };
    }

    protected class PeriodicTask implements Runnable {

        @Override
        public void run() {

            try {
                // skip the check once the shutdown has interrupted this thread
                if (!Thread.currentThread().isInterrupted()) { 
                    checkValue();
                }
            } catch (Throwable t) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Got exception while checking value for <"
                            + watch.getName() + ">", t);

                }
            }
        }

    }

}
