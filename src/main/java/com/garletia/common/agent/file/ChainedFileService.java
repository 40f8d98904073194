/*
 * Forwards every FileService call to the next service in a chain, so a subclass overrides only the
 * operations it changes. The next service comes from the constructor or from setNext. It must be
 * set before any call, or the forwarding methods throw NullPointerException. The class also holds
 * a base directory for relative paths, which the forwarding methods themselves never read.
 */
package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link FileService} in a chain: each call it does not override is passed to the next service.
 */
public abstract class ChainedFileService implements FileService {

    /**
     * A shared zero-length array that subclasses can return for an empty result.
     */
    public static final File[] EMPTY = new File[0];

    private FileService next;

    private String baseDirectory = ".";

    /**
     * Leaves next null, so setNext must be called before any file operation.
     */
    public ChainedFileService() {
    }

    public ChainedFileService(FileService next) {
        this.next = next;
    }

    public FileService getNext() {
        return next;
    }

    public void setNext(FileService next) {
        this.next = next;
    }

    /**
     * The folder that relative paths start from: the working directory unless set.
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public File[] list(String dir) {
        // Goes through getNext() rather than the field, so a subclass that overrides getNext
        // changes where every call is forwarded.
        return getNext().list(dir);
    }

    public File getFile(String path) throws FileNotFoundException {
        return getNext().getFile(path);
    }

    public InputStream download(String path) {
        return getNext().download(path);
    }

    public void upload(String path, InputStream fileData, boolean textMode) throws IOException {
        getNext().upload(path, fileData, textMode);
    }

    public void delete(String path) throws IOException {
        getNext().delete(path);
    }

    public String mkdir(String path) throws IOException {
        return getNext().mkdir(path);
    }

    public File[] search(String startDir, String antStyleSearchTerm) {
        return getNext().search(startDir, antStyleSearchTerm);
    }
}
