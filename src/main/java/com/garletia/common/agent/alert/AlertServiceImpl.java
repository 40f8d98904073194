/*
 * Holds raised alerts in an in-memory list guarded by a read-write lock. Queries share the read
 * lock, while adding and clearing take the write lock. Watches feed alerts in through onAlert, and
 * readers either copy the list or take and empty it in one step.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.AlertHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base implementation of {@link AlertService} in a simple non-persistent list.
 *
 */
public class AlertServiceImpl implements AlertService, AlertHandler {

    protected ReadWriteLock alertsLock = new ReentrantReadWriteLock();
    protected List<AlertInfo> alerts = new ArrayList<AlertInfo>();

    public boolean isAlertRaised() throws Exception {
        try {
            alertsLock.readLock().lock();
            return !alerts.isEmpty();
        }
        finally {
            alertsLock.readLock().unlock();
        }
    }

    @Override
    public void addAlert(AlertInfo alert) {
        try {
            alertsLock.writeLock().lock();
            alerts.add(alert);
        }
        finally {
            alertsLock.writeLock().unlock();
        }
    }

    /**
     * Keeps an alert that a watch raised.
     */
    @Override
    public void onAlert(AlertInfo alert) {
        addAlert(alert);
    }

    public List<AlertInfo> getAlerts() {
        try {
            alertsLock.readLock().lock();
            // Returns a copy, so callers can iterate without holding the lock while alerts keep
            // arriving.
            return new ArrayList<AlertInfo>(alerts);
        }
        finally {
            alertsLock.readLock().unlock();
        }
    }

    public List<AlertInfo> getAndClear() {
        try {
            // Copy and clear happen under one write lock, so no alert added between them is lost.
            alertsLock.writeLock().lock();

            List<AlertInfo> results = new ArrayList<AlertInfo>(this.alerts);
            this.alerts.clear();
            return results;
        }
        finally {
            alertsLock.writeLock().unlock();
        }
    }

    public void clearAlerts() {
        try {
            alertsLock.writeLock().lock();
            alerts.clear();
        }
        finally {
            alertsLock.writeLock().unlock();
        }
    }

}
