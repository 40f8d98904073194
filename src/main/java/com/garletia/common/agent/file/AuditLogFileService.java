/*
 * Logs each file operation before passing it on to the next service in the chain. Each overridden
 * operation wraps its delegate call in a callback and runs it through AuditTemplate. The template
 * logs the method and path at info level, runs the callback, and on failure logs an error before
 * rethrowing. download, upload, delete and mkdir pass the absolute form of the path onward, list
 * passes it as given, and search is delegated without any logging.
 */
package com.garletia.common.agent.file;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link FileService} interface that logs file operations into
 * commons-logging. To enable just define in your Spring application context:
 * <pre>
 * &lt;bean class="com.garletia.common.agent.file.AuditLogFileService"/&gt;
 * </pre>
 *
 * This service should be inserted in the {@link FileService} chain, either at the very end; or just after the
 * {@link SystemFileService} or a security {@link FileService}.
 */
public class AuditLogFileService extends ChainedFileService {

    /**
     * Logs go to the "FILE_AUDIT" category unless setLogCategory replaces it.
     */
    protected transient Log logger = LogFactory.getLog("FILE_AUDIT");

    public AuditLogFileService() {

    }

    public AuditLogFileService(FileService next) {
        super(next);
    }

    public void setLogCategory(String name) {
        this.logger = LogFactory.getLog(name);
    }

    /** {@inheritDoc} */
    @Override
    public File[] list(final String dir) {
        try {
            // Unlike the other operations, list hands the directory to the next service unchanged.
            return (File[]) new AuditTemplate(dir, "list", new TemplateCallback() {

                public File[] call() {
                    return getNext().list(dir);
                }
            }).execute();
        } catch (IOException e) {
            // not thrown: the callback throws no IOException
            throw new IllegalStateException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public InputStream download(final String path) {
        try {
            return (InputStream) new AuditTemplate(path, "download", new TemplateCallback() {

                public InputStream call() {
                    // The log line shows the path as the caller gave it, while the next service
                    // receives its absolute form.
                    return getNext().download(normalizePath(path));
                }
            }).execute();
        } catch (IOException e) {
            // not thrown: the callback throws no IOException
            throw new IllegalStateException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void upload(final String path, final InputStream fileData, final boolean textMode)
            throws IOException {
        new AuditTemplate(path, "upload", new TemplateCallback() {

            public Object call() throws IOException {
                getNext().upload(normalizePath(path), fileData, textMode);
                return null;
            }
        }).execute();
    }

    /** {@inheritDoc} */
    @Override
    public void delete(final String path) throws IOException {
        new AuditTemplate(path, "delete", new TemplateCallback() {

            public Object call() throws IOException {
                getNext().delete(normalizePath(path));
                return null;
            }
        }).execute();
    }

    /** {@inheritDoc} */
    @Override
    public String mkdir(final String path) throws IOException {
        return (String) new AuditTemplate(path, "mkdir", new TemplateCallback() {

            public String call() throws IOException {
                return getNext().mkdir(normalizePath(path));
            }
        }).execute();
    }

    /** {@inheritDoc} */
    @Override
    public File[] search(String startDir, String antStyleSearchTerm) {
        // Not routed through AuditTemplate, so searches are neither logged nor error-logged.
        return getNext().search(startDir, antStyleSearchTerm);
    }

    /**
     * Resolves against the process working directory; for example "a.txt" becomes "<working
     * dir>/a.txt", and an absolute path is returned unchanged.
     */
    protected String normalizePath(String dir) {
        return new java.io.File(dir).getAbsolutePath();
    }

    protected static interface TemplateCallback {

        Object call() throws IOException;
    }

    protected class AuditTemplate {

        private String path;

        private String method;

        private TemplateCallback callback;

        public AuditTemplate(String path, String method, TemplateCallback callback) {
            this.path = path;
            this.method = method;
            this.callback = callback;
        }

        public Object execute() throws IOException {
            try {
                if (logger.isInfoEnabled()) {
                    // For example "download() | logs/app.log".
                    logger.info(String.format("%s() | %s", method, path));
                }
                return callback.call();

            }
            catch (Throwable t) {
                // The error is logged with the message only. RuntimeException and IOException are
                // rethrown; any other Throwable, such as an Error, makes execute return null.
                logger.error(path + " " + method + "(): " + t.getMessage());
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                if (t instanceof IOException) {
                    throw (IOException)t;
                }

                return null;
            }
        }
    }

}
