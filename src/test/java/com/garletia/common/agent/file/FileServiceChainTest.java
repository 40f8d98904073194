/*
 * Tests a chain of file services, nested the way calls pass through it. RelativeFileService
 * resolves paths against a base folder and hands them to AccessControlFileService, which holds the
 * read and write exclude patterns. That layer wraps AuditLogFileService, which logs to FILE_AUDIT,
 * and the innermost SystemFileService works on disk. Each test gets a fresh temporary folder
 * holding b.txt, a.log, zdir/sub/c.log and an empty adir. Every operation goes through the
 * outermost service.
 */
package com.garletia.common.agent.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileServiceChainTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private java.io.File base;
    /**
     * The access-control layer is kept in its own field so tests can change its exclude lists
     * after the chain is built.
     */
    private AccessControlFileService accessControl;
    private FileService chain;

    @Before
    public void wireChain() throws IOException {
        base = temp.getRoot();
        accessControl = new AccessControlFileService(new AuditLogFileService(new SystemFileService()));
        // The access-control layer and the relative layer are given the same base folder.
        accessControl.setBaseDirectory(base.getPath());
        RelativeFileService relative = new RelativeFileService(accessControl);
        relative.setBaseDirectory(base.getPath());
        chain = relative;
        FileUtils.writeStringToFile(new java.io.File(base, "b.txt"), "bee", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new java.io.File(base, "a.log"), "ay", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new java.io.File(base, "zdir/sub/c.log"), "see", StandardCharsets.UTF_8);
        // adir stays empty; it gives the listing a second folder and lets a path pass through it
        // with ..
        new java.io.File(base, "adir").mkdir();
    }

    /**
     * File here is the service's own type, not java.io.File, which is why files on disk are always
     * written fully qualified.
     */
    private static String[] names(File[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    private String read(String path) throws IOException {
        InputStream in = chain.download(path);
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            // Closed in finally so a failed read does not leave the stream open.
            in.close();
        }
    }

    @Test
    public void browsesFoldersFirstGetsAndSearchesRelativeToTheStart() throws IOException {
        File[] listed = chain.list(".");
        // Folders come first, then files, each group in name order: adir, zdir, a.log, b.txt.
        assertArrayEquals(new String[] {"adir", "zdir", "a.log", "b.txt"}, names(listed));
        assertTrue(listed[0].isDirectory());
        assertFalse(listed[2].isDirectory());

        File file = chain.getFile("b.txt");
        assertEquals(3, file.getSize());
        // getFile reports the absolute disk path, while search below reports paths relative to
        // where it started.
        assertEquals(new java.io.File(base, "b.txt").getAbsolutePath(), file.getPath());

        // The ** part reaches into subfolders, so zdir/sub/c.log is found as well as a.log.
        File[] found = chain.search(".", "**/*.log");
        assertEquals(2, found.length);
        assertEquals("a.log", found[0].getPath());
        // Separators in the result are the platform's own.
        assertEquals("zdir/sub/c.log".replace('/', java.io.File.separatorChar), found[1].getPath());
    }

    @Test
    public void downloadsAndUploadsBytesOrText() throws IOException {
        assertEquals("bee", read("b.txt"));

        // false passes the bytes through unchanged, keeping the bare newline.
        chain.upload("zdir/bytes.bin", new ByteArrayInputStream("x\ny".getBytes(StandardCharsets.UTF_8)), false);
        assertEquals("x\ny", read("zdir/bytes.bin"));

        // true treats the upload as text: every line, including the last, ends with the platform
        // separator, so one\r\ntwo becomes one, eol, two, eol.
        chain.upload("text.txt", new ByteArrayInputStream("one\r\ntwo".getBytes(StandardCharsets.UTF_8)), true);
        String eol = System.getProperty("line.separator");
        assertEquals("one" + eol + "two" + eol, read("text.txt"));
    }

    @Test
    public void makesFoldersAndDeletesAFolderWithWhatItHolds() throws IOException {
        // mkdir creates missing parents and returns the absolute path.
        String made = chain.mkdir("new/deep");
        assertTrue(new java.io.File(made).isDirectory());
        assertEquals(new java.io.File(base, "new/deep").getAbsolutePath(), made);

        // zdir still holds sub/c.log, so this delete removes a folder that is not empty.
        chain.delete("zdir");
        assertFalse(new java.io.File(base, "zdir").exists());
        chain.delete("b.txt");
        assertFalse(new java.io.File(base, "b.txt").exists());
    }

    @Test
    public void refusesAbsolutePathsAndPathsThatClimbOut() throws IOException {
        // An absolute path, a plain climb and a climb hidden after a descent are all refused with
        // SecurityException.
        for (String path : Arrays.asList(new java.io.File(base, "b.txt").getAbsolutePath(), "../b.txt", "zdir/../../x")) {
            try {
                chain.download(path);
                fail("accepted " + path);
            } catch (SecurityException expected) {
            }
        }
    }

    @Test
    public void guardsReadsAndWritesByPattern() throws IOException {
        // Three spellings of the same file; the exclude must hold for each of them, not only for
        // the literal text.
        List<String> spellings = Arrays.asList("zdir/sub/c.log", "./zdir/sub/c.log", "adir/../zdir/sub/c.log");
        // A write exclude guards both upload and delete.
        accessControl.setWriteExcludes(Collections.singletonList("zdir/sub/c.log"));
        for (String path : spellings) {
            try {
                chain.upload(path, new ByteArrayInputStream(new byte[0]), false);
                fail("write allowed to " + path);
            } catch (SecurityException expected) {
            }
            try {
                chain.delete(path);
                fail("delete allowed of " + path);
            } catch (SecurityException expected) {
            }
        }
        // A write exclude does not stop reading, and other files stay writable.
        assertEquals("see", read("zdir/sub/c.log"));
        chain.upload("b.txt", new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)), false);

        accessControl.setReadExcludes(Collections.singletonList("zdir/**"));
        for (String path : spellings) {
            try {
                chain.download(path);
                fail("read allowed from " + path);
            } catch (SecurityException expected) {
            }
        }
        assertEquals("new", read("b.txt"));
    }

    @Test
    public void auditsEachOperationAndPassesItOn() throws IOException {
        final List<String> audit = new java.util.ArrayList<String>();
        // Captures the rendered message of each event sent to the FILE_AUDIT logger.
        NullAppender appender = new NullAppender() {
            @Override
            public void doAppend(LoggingEvent event) {
                audit.add(event.getRenderedMessage());
            }
        };
        Logger.getLogger("FILE_AUDIT").addAppender(appender);
        try {
            chain.upload("audited.txt", new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)), false);
            chain.mkdir("audited");
        } finally {
            Logger.getLogger("FILE_AUDIT").removeAppender(appender);
        }
        try {
            // This runs after the appender is removed; making a folder under a file fails with
            // IOException.
            chain.mkdir("b.txt/sub");
            fail("made a folder under a file");
        } catch (IOException expected) {
        }
        // Each entry is the operation name and the absolute path, and only the two calls made
        // while the appender was attached are recorded.
        assertEquals(Arrays.asList(
                "upload() | " + new java.io.File(base, "audited.txt").getAbsolutePath(),
                "mkdir() | " + new java.io.File(base, "audited").getAbsolutePath()), audit);
        assertTrue(new java.io.File(base, "audited.txt").isFile());
    }
}
