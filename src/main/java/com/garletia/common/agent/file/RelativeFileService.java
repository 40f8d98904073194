/*
 * Rejects absolute paths and relative paths that climb above their start, then resolves the rest
 * against the base directory before delegating. Each operation runs checkPath and then
 * normalizePath, in that order, so the next service in the chain only ever receives an absolute
 * path under the base directory.
 */
package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * File service implementation that prevents absolute paths from being accessed
 * <p>
 * <p>
 * This {@link FileService} instance has throw {@link SecurityException} when
 * using an absolute path
 */
public class RelativeFileService extends ChainedFileService {

    public RelativeFileService() {
        super();
    }

    public RelativeFileService(FileService next) {
        super(next);
    }

    /** {@inheritDoc} */
    @Override
    public File[] list(String dir) {
        checkPath(dir);
        return getNext().list(normalizePath(dir));
    }

    /** {@inheritDoc} */
    @Override
    public File getFile(String path) throws FileNotFoundException {
        checkPath(path);
        return getNext().getFile(normalizePath(path));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream download(String path) {
        checkPath(path);
        return getNext().download(normalizePath(path));
    }

    /** {@inheritDoc} */
    @Override
    public void upload(String path, InputStream fileData, boolean textMode)
            throws IOException {
        checkPath(path);
        getNext().upload(normalizePath(path), fileData, textMode);
    }

    /** {@inheritDoc} */
    @Override
    public void delete(String path) throws IOException {
        checkPath(path);
        getNext().delete(normalizePath(path));
    }

    /** {@inheritDoc} */
    @Override
    public String mkdir(String path) throws IOException {
        checkPath(path);
        return getNext().mkdir(normalizePath(path));
    }

    /** {@inheritDoc} */
    @Override
    public File[] search(String startDir, String antStyleSearchTerm) {
        checkPath(startDir);
        return getNext().search(normalizePath(startDir), antStyleSearchTerm);
    }

    /**
     * For example, with base directory "/data", "logs/a.txt" becomes "/data/logs/a.txt"; a
     * relative base directory is itself resolved against the working directory.
     */
    protected String normalizePath(String dir) {
        // normalize path
        return new java.io.File(getBaseDirectory(), dir).getAbsolutePath();
    }

    /**
     * Checks the raw argument, before the base directory is prefixed.
     */
    protected void checkPath(String path) {
        java.io.File targetFile = new java.io.File(path);
        if (targetFile.isAbsolute()) {
            throw new SecurityException(
                    "Only relative path is allowed for this service. Arg: "
                            + path);
        }
        // FilenameUtils.normalize returns null when ".." steps above the start: "../etc" and
        // "a/../../b" are rejected, while "a/../b" normalizes to "b" and passes.
        if (FilenameUtils.normalize(path) == null) {
            throw new SecurityException(
                    "Path must stay within the base directory. Arg: "
                            + path);
        }
    }

}
