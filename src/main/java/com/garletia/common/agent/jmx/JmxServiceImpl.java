/*
 * Schedules periodic JMX attribute collectors as Quartz jobs and answers browsing queries against
 * an MBean server. Each collector config becomes a JmxStatsCollectorBean. A non-concurrent Quartz
 * job calls its collect method every period seconds, and it writes into the shared stats data
 * store. The config id names both the job and its trigger and is kept in jobNames, so later
 * replace or delete calls can find it. Changes to the job list run under the write lock of
 * collectorLock. The query methods read MBean domains, names and attribute values, and mask the
 * values of configured attribute names with a placeholder string.
 */
package com.garletia.common.agent.jmx;

import com.garletia.common.agent.stats.collectors.JmxStatsCollectorBean;
import com.garletia.common.agent.stats.model.StatsDataStore;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;

public class JmxServiceImpl implements JmxService {

    private final Log logger = LogFactory.getLog(getClass());
    private MBeanServer mBeanServer;
    private StatsDataStore statsDataStore;
    /**
     * Passed to each collector through setMaxSeries.
     */
    private static final int MAX_SERIES = 240;
    private Scheduler scheduler;
    /**
     * Ids of the jobs scheduled by this service; an id is added before scheduling is attempted, so
     * it stays listed even if scheduling then fails.
     */
    private List<String> jobNames = new ArrayList<String>();
    /**
     * In this class only the write lock is taken, and it serializes every change to jobNames and
     * to the scheduler jobs.
     */
    protected ReadWriteLock collectorLock = new ReentrantReadWriteLock();
    private String filteredAttributeValue = "[HIDDEN]";
    /**
     * Attribute names whose non-null values toValueMap replaces with filteredAttributeValue; null
     * means nothing is masked.
     */
    private List<String> filteredAttributes;

    /**
     * Replaces the whole collector set: it deletes every tracked job, clears the list, then
     * installs one job per config; delete or install failures are logged rather than thrown, so
     * the loops continue.
     */
    public void setJmxCollectors(List<JmxCollectorInfo> configs) {
        // Stop old collectors
        this.collectorLock.writeLock().lock();
        try {
            for (String jobName : this.jobNames) {
                deleteJob(jobName);
            }
            jobNames.clear();
            // add new collectors
            for (JmxCollectorInfo config : configs) {
                addJmxCollectorInternal(config);
            }
        } finally {
            collectorLock.writeLock().unlock();
        }
    }

    /**
     * Removes the job from the default (null) group; a SchedulerException is logged as a warning
     * and swallowed.
     */
    private void deleteJob(String jobName) {
        try {
            scheduler.deleteJob(jobName, null);
        } catch (SchedulerException e) {
            logger.warn("Could not remove previous JMX collector job.", e);
        }
    }

    public void deleteJmxCollector(String id) {
        this.collectorLock.writeLock().lock();
        try {
            // The job is deleted only when the id was tracked; unknown ids are ignored.
            if (jobNames.remove(id)) {
                deleteJob(id);
            }
        } finally {
            collectorLock.writeLock().unlock();
        }
    }

    public void setJmxCollector(JmxCollectorInfo info) {
        this.collectorLock.writeLock().lock();
        try {
            // Delete an existing collector, if one exists
            if (jobNames.remove(info.getId())) {
                deleteJob(info.getId());
            }
            // Runs whether or not an old job existed, so this call works as insert or replace.
            addJmxCollectorInternal(info);
        } finally {
            collectorLock.writeLock().unlock();
        }
    }

    /**
     * Builds a collector bean from the config and schedules it; callers must hold the write lock,
     * because this adds to jobNames.
     */
    private void addJmxCollectorInternal(JmxCollectorInfo info) {
        JmxStatsCollectorBean collector = new JmxStatsCollectorBean();
        collector.setMBeanServer(mBeanServer);
        collector.setStatsDataStore(statsDataStore);
        collector.setAttribute(info.getAttribute());
        collector.setObjectName(info.getObjectName());
        collector.setMaxSeries(MAX_SERIES);
        collector.setStatisticName(info.getId());
        collector.setTrackDelta(info.isTrackDelta());
        // add the collector as a job object
        MethodInvokingJobDetailFactoryBean jobDetailFactory = new MethodInvokingJobDetailFactoryBean();
        jobDetailFactory.setTargetObject(collector);
        jobDetailFactory.setTargetMethod("collect");
        // A fire of this job does not overlap a run of the same job that is still collecting.
        jobDetailFactory.setConcurrent(false);
        jobNames.add(info.getId());
        jobDetailFactory.setName(info.getId());
        try {
            // The factory must be initialised before getObject, since initialisation creates the
            // JobDetail.
            jobDetailFactory.afterPropertiesSet();
            JobDetail job = jobDetailFactory.getObject();
            // create its trigger (to associate to the job)
            SimpleTrigger trigger = new SimpleTrigger();
            // The period is in seconds; for example, a period of 30 gives a repeat interval of
            // 30000 ms, and the long literal keeps the multiplication in long arithmetic.
            trigger.setRepeatInterval(info.getPeriod() * 1000L);
            trigger.setName(info.getId());
            // Starts firing now and repeats until the job is deleted.
            trigger.setStartTime(new Date());
            trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
            scheduler.scheduleJob(job, trigger);
        } catch (Exception e) {
            logger.warn(MessageFormat.format("Could not install JMX collector for attribute {0}:{1}", info.getObjectName(), info.getAttribute()), e);
        }
    }

    /**
     * Asks the MBean's metadata for all attribute names, reads them in one getAttributes call and
     * converts the values to strings; the server returns only the attributes it could read.
     */
    public Map<String, String> getAttributes(String objectName)
            throws IntrospectionException, InstanceNotFoundException, MalformedObjectNameException, ReflectionException, NullPointerException {
        MBeanServer server = getMBeanServer();
        MBeanInfo bInfo = server.getMBeanInfo(new ObjectName(objectName));
        MBeanAttributeInfo[] attInfos = bInfo.getAttributes();
        String[] attNames = new String[attInfos.length];
        for (int i = 0; i < attInfos.length; i++) {
            attNames[i] = attInfos[i].getName();
        }
        AttributeList attributes = server.getAttributes(new ObjectName(objectName),
                attNames);
        return toValueMap(attributes);
    }

    /**
     * Maps each attribute name to its value's toString; null values stay null, and filtered names
     * get the placeholder instead of their value.
     */
    private Map<String, String> toValueMap(AttributeList attributes) {
        Map<String, String> attValues = new HashMap<String, String>();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute att = (Attribute) attributes.get(i);
            Object value = att.getValue();
            if (value != null) {
                if (filteredAttributes != null && filteredAttributes.contains(att.getName())) {
                    value = filteredAttributeValue;
                }
                value = value.toString();
            }
            // The cast holds because value is now either a String or null.
            attValues.put(att.getName(), (String) value);
        }
        return attValues;
    }

    public List<String> getDomains() {
        return Arrays.asList(getMBeanServer().getDomains());
    }

    /**
     * A null domain leaves the pattern null, and queryNames then matches every MBean; otherwise a
     * domain such as java.lang becomes the pattern java.lang:*.
     */
    public Set<ObjectName> getMBeansForDomain(String domain) throws MalformedObjectNameException, NullPointerException {
        ObjectName n = null;
        if (domain != null) {
            n = new ObjectName(domain + ":*");
        }
        return getMBeanServer().queryNames(n, null);
    }

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    protected MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public String getFilteredAttributeValue() {
        return filteredAttributeValue;
    }

    public void setFilteredAttributeValue(String filteredAttributeValue) {
        this.filteredAttributeValue = filteredAttributeValue;
    }

    public List<String> getFilteredAttributes() {
        return filteredAttributes;
    }

    public void setFilteredAttributes(List<String> filteredAttributes) {
        this.filteredAttributes = filteredAttributes;
    }
}
