/*
 * Carries out file operations directly on the local file system through java.io.File, as the last
 * link in the chain. Paths are used as given, so relative ones resolve against the working
 * directory. Listings and searches convert java.io.File arrays to the service's File type through
 * the transformer, with directories first and each group sorted by name.
 */
package com.garletia.common.agent.file;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.FileScanner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * Base implementation of {@link FileService} interface backed by
 * {@link java.io.File} API.
 * <p>
 * When used as the last file service on the chain, it will pull the actual
 * contents from the system.
 */
public class SystemFileService extends ChainedFileService {

    /**
     * Appended after every line in text-mode uploads.
     */
    public static final String SYSTEM_EOL = System
            .getProperty("line.separator");

    protected LocalToRemoteFileTransformer fileTransformer;

    public SystemFileService() {
        this.fileTransformer = new LocalToRemoteFileTransformer();
    }

    public SystemFileService(FileService next) {
        super(next);
        fileTransformer = new LocalToRemoteFileTransformer();
    }

    @Override
    public File[] list(String dir) {
        java.io.File startDir = new java.io.File(dir);
        // A missing path or a plain file gives null, while an unreadable directory gives EMPTY, so
        // callers can tell the two apart.
        if (!startDir.isDirectory())
            return null;

        if (!startDir.canRead())
            return EMPTY;

        // Two passes with separate filters split directory entries from plain files for
        // transformResults.
        java.io.File[] ioDirs = startDir
                .listFiles((java.io.FileFilter) FileFilterUtils.directoryFileFilter());
        java.io.File[] ioFiles = startDir
                .listFiles((java.io.FileFilter) FileFilterUtils.fileFileFilter());

        return transformResults(ioDirs, ioFiles);
    }

    @Override
    public File getFile(String path) throws FileNotFoundException {
        java.io.File file = new java.io.File(path);
        if (!file.exists())
            throw new FileNotFoundException();
        return fileTransformer.transform(file);
    }

    @Override
    public InputStream download(String path) {
        java.io.File file = new java.io.File(path);
        // Missing files and directories give null, as does a file that cannot be opened.
        if (!file.exists() || file.isDirectory())
            return null;

        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public void upload(String path, InputStream fileData, boolean textMode)
            throws IOException {
        if (fileData == null)
            throw new IllegalArgumentException("File stream is null");
        java.io.File targetFile = new java.io.File(path);

        // Binary mode copies bytes unchanged; FileUtils.openOutputStream creates missing parent
        // directories and overwrites an existing file.
        if (!textMode) {
            BufferedOutputStream outStream = new BufferedOutputStream(
                    FileUtils.openOutputStream(targetFile));
            try {
                IOUtils.copyLarge(fileData, outStream);
                outStream.flush();
            } finally {
                IOUtils.closeQuietly(outStream);
            }
        } else {
            // Text mode reads lines in the platform default charset and writes each one followed
            // by SYSTEM_EOL. For example, "a\r\nb" uploaded on a system whose separator is "\n" is
            // stored as "a\nb\n".
            BufferedReader in = null;
            PrintWriter out = null;
            try {
                in = new BufferedReader(new InputStreamReader(fileData));
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(targetFile))));
                String line = "";
                while ((line = in.readLine()) != null) {
                    out.print(line);
                    out.print(SYSTEM_EOL);
                }
                // PrintWriter does not throw on write failure; checkError flushes and reports
                // whether any write failed.
                if (out.checkError()) {
                    throw new IOException("Could not write file.");
                }
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }

    @Override
    public void delete(String path) throws IOException {
        java.io.File targetFile = new java.io.File(path);
        // Directories are removed recursively; for a missing file delete() returns false, which
        // raises the IOException.
        if (targetFile.isDirectory()) {
            FileUtils.deleteDirectory(targetFile);
        } else if (!targetFile.delete()) {
            throw new IOException("Could not delete file.");
        }
    }

    @Override
    public String mkdir(String path) throws IOException {
        java.io.File file = new java.io.File(path);
        // An existing directory is returned as is. A writable regular file at the path is deleted
        // to make room, and if it cannot be removed, mkdirs below fails.
        if (file.exists()) {
            if (file.isDirectory()) {
                return file.getAbsolutePath();
            }
            if (file.isFile() && file.canWrite()) {
                // try to delete it
                file.delete();
            }
        }
        if (!file.mkdirs()) {
            throw new IOException("Could not create directory.");
        }
        return file.getAbsolutePath();
    }

    @Override
    public File[] search(String startDir, String antStyleSearchTerm) {
        FileScanner scanner = new DirectoryScanner();
        scanner.setBasedir(startDir);
        scanner.setIncludes(new String[] { antStyleSearchTerm });
        scanner.scan();

        String[] dirStrings = scanner.getIncludedDirectories();
        String[] fileStrings = scanner.getIncludedFiles();

        java.io.File[] dirs = new java.io.File[dirStrings.length];
        
        for (int i=0; i<dirStrings.length; i++) {
            // The scanner reports paths relative to startDir, so each is rebuilt under it.
            dirs[i] = new java.io.File(startDir, dirStrings[i]);
        }
        java.io.File[] files = new java.io.File[fileStrings.length];
        for (int i=0; i< fileStrings.length; i++) {
            files[i] = new java.io.File(startDir, fileStrings[i]);
        }
        
        // startDir is passed as the base directory for the transformer.
        return transformResults(dirs, files, startDir);
    }

    /**
     * Converts result from fetching a directory listing to an array of
     * retrieved files.
     * <p>
     * Directories and files are each sorted by name, directories first.
     *
     * @param dirs
     *            the fetched files that should be considered directories
     * @param files
     *            the fetched files that should be considered files
     * @return an array of {@link File}'s
     */
    protected File[] transformResults(java.io.File[] dirs, java.io.File[] files) {
        return transformResults(dirs, files, null);
    }

    protected File[] transformResults(java.io.File[] dirs, java.io.File[] files,
            String baseDir) {
        // Null arrays count as zero length, and an empty result returns the shared EMPTY.
        int dirsLength = (dirs == null ? 0 : dirs.length);
        int filesLength = (files == null ? 0 : files.length);

        if ((dirsLength + filesLength) == 0) {
            return EMPTY;
        }

        File[] results = new File[dirsLength + filesLength];

        // Compares names only, with case-sensitive String ordering, so "B.txt" sorts before
        // "a.txt".
        Comparator<java.io.File> naturalComparator = new Comparator<java.io.File>() {

            @Override
            public int compare(java.io.File file1, java.io.File file2) {
                return file1.getName().compareTo(file2.getName());
            }
        };

        // sort them by name
        Arrays.sort(dirs, naturalComparator);
        Arrays.sort(files, naturalComparator);

        // transform the dirs
        for (int i = 0; i < dirs.length; i++) {
            // Directories fill the first slots and files follow at offset dirs.length; with 2
            // directories and 3 files, directories take 0–1 and files take 2–4.
            results[i] = fileTransformer.transform(dirs[i], baseDir);
        }

        // transform the files
        int offset = dirs.length;
        for (int i = 0; i < files.length; i++) {
            results[i + offset] = fileTransformer.transform(files[i], baseDir);
        }

        return results;
    }
}
