package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Browses, transfers and manages the files of the agent's machine.
 */
public interface FileService {

    /**
     * Lists a folder, folders first, each group sorted by name.
     */
    File[] list(String dir);

    File getFile(String path) throws FileNotFoundException;

    InputStream download(String path);

    /**
     * Writes the stream to the path: a byte copy, or in text mode with the system's line ends.
     */
    void upload(String path, InputStream fileData, boolean textMode) throws IOException;

    /**
     * Deletes a file, or a folder with what it holds.
     */
    void delete(String path) throws IOException;

    /**
     * @return the absolute path of the created folder
     */
    String mkdir(String path) throws IOException;

    /**
     * Finds the files and folders under startDir that match an Ant pattern; their paths are
     * relative to startDir.
     */
    File[] search(String startDir, String antStyleSearchTerm);
}
