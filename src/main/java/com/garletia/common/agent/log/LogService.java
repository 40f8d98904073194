package com.garletia.common.agent.log;

import java.io.Serializable;
import java.util.List;

/**
 * Gives the most recent log records to whoever reads them, a part at a time.
 */
public interface LogService {

    /**
     * @param lastReceivedRecord the cursor of the previous call, 0 at first
     * @return the records after that cursor, and the cursor for the next call
     */
    Result getLastLogRecords(int lastReceivedRecord);

    /**
     * The records read, and the cursor that the next call takes.
     */
    class Result implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int lastRecord;
        private final List<LogRecord> records;

        public Result(int lastRecord, List<LogRecord> records) {
            this.lastRecord = lastRecord;
            this.records = records;
        }

        public int getLastRecord() {
            return lastRecord;
        }

        public List<LogRecord> getRecords() {
            return records;
        }
    }
}
