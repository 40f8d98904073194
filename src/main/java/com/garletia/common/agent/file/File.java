/*
 * A mutable bean describing one file or folder. Every field starts at null, false or zero until a
 * setter fills it.
 */
package com.garletia.common.agent.file;

import java.io.Serializable;

/**
 * A file or a folder as the {@link FileService} chain returns it.
 */
public class File implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * LocalToRemoteFileTransformer sets this relative to a base folder when one is given, and
     * absolute otherwise.
     */
    private String path;
    private boolean directory;
    /**
     * LocalToRemoteFileTransformer fills this from java.io.File.length(), in bytes.
     */
    private long size;
    /**
     * LocalToRemoteFileTransformer fills this from java.io.File.lastModified(), in milliseconds
     * since the epoch.
     */
    private long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
