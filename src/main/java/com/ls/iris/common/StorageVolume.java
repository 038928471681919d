package com.ls.iris.common;

import java.io.File;

/**
 * A storage volume recordings can be kept on, identified by its directory path.
 */
public final class StorageVolume {

    private final String path;

    StorageVolume(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The folder on this volume that recordings are kept in.
     */
    public File getRecordingsDir() {
        return new File(path, "Recordings");
    }

    @Override
    public String toString() {
        return path;
    }
}
