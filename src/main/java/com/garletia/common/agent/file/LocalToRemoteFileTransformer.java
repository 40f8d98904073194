package com.garletia.common.agent.file;

/**
 * Builds the {@link File} that the chain returns from a {@link java.io.File}.
 */
public class LocalToRemoteFileTransformer {

    /**
     * @return the file, with its absolute path
     */
    public File transform(java.io.File file) {
        return transform(file, null);
    }

    /**
     * @param baseDir the folder the path is made relative to, or null for an absolute path
     */
    public File transform(java.io.File file, String baseDir) {
        java.io.File absoluteFile = file.getAbsoluteFile();
        File result = new File();
        result.setName(file.getName());
        if (baseDir == null) {
            result.setPath(absoluteFile.getPath());
        } else {
            result.setPath(new java.io.File(baseDir).getAbsoluteFile().toPath()
                    .relativize(absoluteFile.toPath()).toString());
        }
        result.setDirectory(file.isDirectory());
        result.setSize(file.length());
        result.setLastModified(file.lastModified());
        return result;
    }
}
