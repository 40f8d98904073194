/*
 * Tests LogServiceImpl with one java.util.logging interceptor and one log4j interceptor, reading
 * captured records back through a cursor. getLastLogRecords(n) returns the records after n along
 * with the newest record number. Each test starts its own service with a record limit, and the
 * @After method destroys it, so records from one test do not reach the next.
 */
package com.garletia.common.agent.log;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LogServiceImplTest {

    private LogServiceImpl service;

    private LogServiceImpl start(int maxRecords) throws Exception {
        List<LogRecordInterceptor> interceptors = Arrays.<LogRecordInterceptor>asList(
                new com.garletia.common.agent.log.jul.LogRecordInterceptorImpl(),
                new com.garletia.common.agent.log.log4j.LogRecordInterceptorImpl());
        service = new LogServiceImpl(interceptors, maxRecords);
        // The test calls afterPropertiesSet itself, as a container would, before any record is
        // logged.
        service.afterPropertiesSet();
        return service;
    }

    @After
    public void stop() throws Exception {
        service.destroy();
    }

    @Test
    public void collectsJulAndLog4jRecordsAndReadsFromTheCursor() throws Exception {
        start(200);
        // The record is stored formatted, with its parameters filled in: disk sda is 93% full.
        java.util.logging.Logger.getLogger("com.product.Agent").log(
                java.util.logging.Level.WARNING, "disk {0} is {1}% full", new Object[] {"sda", 93});
        org.apache.log4j.Logger.getRootLogger().error("log4j message");

        LogService.Result first = service.getLastLogRecords(0);
        // Record numbers rise with each record, so two records from cursor 0 leave the cursor at
        // 2.
        assertEquals(2, first.getLastRecord());
        LogRecord jul = first.getRecords().get(0);
        assertEquals("disk sda is 93% full", jul.getMessage());
        assertEquals("WARNING", jul.getLevelLabel());
        assertEquals("com.product.Agent", jul.getLogger());
        LogRecord log4j = first.getRecords().get(1);
        assertEquals("log4j message", log4j.getMessage());
        assertEquals("ERROR", log4j.getLevelLabel());
        assertEquals("root", log4j.getLogger());

        // Reading from the current cursor returns nothing until a new record arrives.
        assertEquals(0, service.getLastLogRecords(first.getLastRecord()).getRecords().size());
        java.util.logging.Logger.getLogger("global").info("later");
        LogService.Result next = service.getLastLogRecords(first.getLastRecord());
        assertEquals(1, next.getRecords().size());
        assertEquals("later", next.getRecords().get(0).getMessage());

        // After destroy no further record is captured, but the three already held can still be
        // read.
        service.destroy();
        java.util.logging.Logger.getLogger("global").info("after destroy");
        assertEquals(3, service.getLastLogRecords(0).getRecords().size());
    }

    @Test
    public void keepsTheNewestRecordsForAStaleCursor() throws Exception {
        start(3);
        for (int i = 0; i < 5; i++) {
            org.apache.log4j.Logger.getRootLogger().info("record " + i);
        }
        // Cursor 1 is older than the three records kept under the limit of 3, so records 2, 3 and
        // 4 come back, while the last record number still counts all five.
        LogService.Result result = service.getLastLogRecords(1);
        assertEquals(5, result.getLastRecord());
        assertEquals(3, result.getRecords().size());
        assertEquals("record 2", result.getRecords().get(0).getMessage());
        assertEquals("record 4", result.getRecords().get(2).getMessage());
    }
}
