package com.garletia.common.agent.file;

import org.apache.tools.ant.types.selectors.SelectorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of FileService that provides read and write access control to files and folders.
 * It can be configured with two exclusion lists, one to disallow read access to a file or folder, and another
 * to disallow write access to a file or folder.
 * The access rules are configured using "Ant" patterns.
 * Sample configurations:
 * <ul>
 *     //Disallow access to the folder "./sensitive"
 *     <code>
 *         <list id="readWriteExcludes">
 *            <value>sensitive</value>
 *         </list>
 *         <bean id="accessControl" class="com.garletia.common.agent.file.AccessControlFileService">
 *            <constructor-arg ref="systemFileService" />
 *            <property name="readExcludes" ref="readWriteExcludes" />
 *            <property name="writeExcludes" ref="readWriteExcludes" />
 *         </bean>
 *     </code>
 *     //Disallow write access to the file ./test.txt
 *     <code>
 *        <list id="writeExcludes">
 *            <value>test.txt</value>
 *        </list>
 *        <bean id="accessControl2" class="com.garletia.common.agent.file.AccessControlFileService">
 *            <constructor-arg ref="accessControl" />
 *            <property name="writeExcludes" ref="writeExcludes" />
 *        </bean>
 *     </code>
 * </ul>
 * If a path does not match any of the rules, then access is allowed.
 */
public class AccessControlFileService extends ChainedFileService {

    /**
     * The type of access that is being controlled.
     */
    protected static enum Action {
        READ("Read"),
        WRITE("Write");

        private final String description;

        private Action(String description) {
            this.description = description;
        }

        /**
         * Gets the description of the action in readable form.
         */
        public String getDescription() {
            return description;
        }
    }

    private List<String> readExcludes = Collections.emptyList();

    private List<String> writeExcludes = Collections.emptyList();

    public AccessControlFileService() {
        super();
    }

    /**
     * Constructor.
     * @param next the next {@code FileService} in the chain
     */
    public AccessControlFileService(FileService next) {
        super(next);
    }

    /**
     * Gets the exclusions to read access.
     */
    public List<String> getReadExcludes() {
        return readExcludes;
    }

    /**
     * Sets the exclusions to read access.
     * @param readExcludes
     */
    public void setReadExcludes(List<String> readExcludes) {
        this.readExcludes = readExcludes;
    }

    /**
     * Gets the exclusions to write access.
     */
    public List<String> getWriteExcludes() {
        return writeExcludes;
    }

    /**
     * Sets the exclusions to write access.
     * @param writeExcludes
     */
    public void setWriteExcludes(List<String> writeExcludes) {
        this.writeExcludes = writeExcludes;
    }

    /** {@inheritDoc} */
    @Override
    public void upload(String target, InputStream fileData, boolean textMode) throws IOException {
        assertAccess(target, Action.WRITE);
        getNext().upload(target, fileData, textMode);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream download(String target) {
        assertAccess(target, Action.READ);
        return getNext().download(target);
    }

    /** {@inheritDoc} */
    @Override
    public void delete(String target) throws IOException {
        assertAccess(target, Action.WRITE);
        getNext().delete(target);
    }

    /** {@inheritDoc} */
    @Override
    public String mkdir(String path) throws IOException {
        assertAccess(path, Action.WRITE);
        return getNext().mkdir(path);
    }

    /**
     * Asserts that an action can be performed on a file or directory.
     * @param target
     * @param action
     * @throws SecurityException if access is not allowed.
     */
    protected void assertAccess(String target, Action action) {
        String baseDirectory = getBaseDirectory();
        java.io.File baseDirectoryFile = new java.io.File(baseDirectory).getAbsoluteFile().toPath().normalize().toFile();

        java.io.File path = new java.io.File(target);
        if (!path.isAbsolute()) {
            path = new java.io.File(baseDirectoryFile, target);
        }

        List<String> patterns = (Action.READ.equals(action) ? readExcludes : writeExcludes);
        for (String pattern : patterns) {
            String normalizedPattern = new java.io.File(baseDirectoryFile, pattern).getAbsolutePath();
            // matched against the path without its "." and ".." segments
            boolean matched = SelectorUtils.matchPath(normalizedPattern, path.toPath().normalize().toString());
            if (matched) {
                //the path matches one of the patterns
                throw new SecurityException(action.getDescription() + " access denied for "
                        + path.getAbsolutePath());
            }
        }

    }

}
