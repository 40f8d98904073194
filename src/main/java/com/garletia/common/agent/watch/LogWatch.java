package com.garletia.common.agent.watch;

import com.garletia.common.agent.alert.LogAlertInfo;
import com.garletia.common.agent.sla.SLA;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.FileScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scans the log files matched by an Ant-style expression and raises an alert for each new line
 * that matches the regex.
 */
public class LogWatch extends AbstractWatch<SLA> implements PeriodicWatch<SLA> {

    /**
     * POJO watch config property: The regex pattern to match log entries.
     */
    public static final String REGEX = "regex";

    /**
     * POJO watch config property: Ant-like filesExpression pattern to identify the 
     * log files to scan.
     */
    public static final String FILES_EXPRESSION = "filesExpression";

    private final Log logger = LogFactory.getLog(getClass());
    
    private final long periodMs;

    private String logFilesExpression;
    
    /**
     * File to position map, storing the current
     * position in a file.
     */
    private Map<File, Long> files = new HashMap<File, Long>();

    private Pattern alertRegexPattern;

    public LogWatch(long periodMs) {
        this.periodMs = periodMs;
    }

    @Override
    public void initialise() throws Exception {
        super.initialise();
        // On the first scan, files start at their current end, so content written before the watch
        // started raises no alerts.
        updateFiles(true);
    }

    @Override
    public void checkValue() {
        updateFiles(false);

        checkFilesForNewData();
    }

    protected void checkFilesForNewData() {
        // Retrieve the contents of the files
        for (Map.Entry<File, Long> entry : new HashMap<File, Long>(
                files).entrySet()) {
            try {
                checkFile(entry.getKey(), entry.getValue());
            } catch (FileNotFoundException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Failed to access <" + entry.getKey() + ">", e);
                }

                // remove element from map
                files.remove(entry.getKey());
            }
        }
    }

    /**
     * Reads from the stored position, or from the start when the file is now shorter than that, to
     * the end of the file and stores the new one. A last line without its line break is left for
     * the next pass.
     */
    protected void checkFile(File fileObj, Long pointer)
            throws FileNotFoundException {

        RandomAccessFile file = new RandomAccessFile(fileObj, "r");
        try {
            String line = null;
            try {
                long start = pointer > file.length() ? 0L : pointer;
                file.seek(start);

                // RandomAccessFile.readLine maps each byte to one char, so each line is decoded
                // from its bytes in the platform charset.
                line = file.readLine();
                while (line != null) {
                    file.seek(file.getFilePointer() - 1);
                    int last = file.read();
                    if (last != '\n' && last != '\r') {
                        file.seek(start);
                        break;
                    }

                    checkRegexMatch(fileObj, new String(line.getBytes("ISO-8859-1")));

                    start = file.getFilePointer();
                    line = file.readLine();
                }
                // This is reached only when reading succeeds. After an IOException the old
                // position stays, so the next pass reads from the same place again.
                files.put(fileObj, file.getFilePointer());
            } catch (IOException e) {
                logger.warn(
                        "Could not read log file " + fileObj.getAbsolutePath(),
                        e);
            }
        } finally {
        try {
            file.close();
        } catch (IOException e) {
            logger.warn("Could not close log file " + fileObj.getAbsolutePath(),
                    e);
        }
        }
    }

    protected void checkRegexMatch(File logFile, String line) {
        Matcher matcher = alertRegexPattern.matcher(line);
        // find() matches anywhere in the line, so the regex need not cover the whole line.
        if (matcher.find()) {
            //Alert!
            try {
                getAlertHandler().onAlert(
                        new LogAlertInfo(null, getSLA(), 
                                logFile.getCanonicalPath(), line, getAlertType())); 
            } catch (IOException e) {
                logger.warn(
                        "Could not get cannonical path for " + logFile.getAbsolutePath(), e);
            }

        }
    }


    /**
     * Files already in the map keep their positions. Files that have disappeared are not removed
     * here.
     */
    protected void updateFiles(boolean first) {
        FileScanner scanner = new DirectoryScanner();
        scanner.setBasedir(getBasedir());
        scanner.setIncludes(new String[] {logFilesExpression});

        scanner.scan();
        
        for (String file : scanner.getIncludedFiles()) {
            File fileObj = new File(new File(getBasedir()), file);
            if (!files.containsKey(fileObj)) {
                // On the first scan, start reading from the end of the file;
                // files found later are read from the start
                if (first) {
                    files.put(fileObj, fileObj.length());
                } else {
                    files.put(fileObj, 0L);
                }
            }
        }
    }

    protected String getBasedir() {
        // Resolved against the process working directory.
        return ".";
    }

    @Override
    public long getPeriodMs() {
        return periodMs;
    }

    public String getLogFilesExpression() {
        return logFilesExpression;
    }

    public void setLogFilesExpression(String logFilesExpression) {
        this.logFilesExpression = logFilesExpression;
    }

    public void setAlertRegex(String alertRegex) {
        alertRegexPattern = Pattern.compile(alertRegex);
    }

}
