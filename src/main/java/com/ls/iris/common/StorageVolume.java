package com.ls.iris.common;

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

    @Override
    public String toString() {
        return path;
    }
}
