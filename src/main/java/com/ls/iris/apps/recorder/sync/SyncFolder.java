package com.ls.iris.apps.recorder.sync;

/**
 * The Drive folder the library syncs into: its resource id and the title shown in the settings.
 * The path is what SyncSettings persists; it is the id, a slash and the name, and fromPath reads it
 * back. Drive resource ids never contain a slash, so the first slash ends the id and the name may
 * contain slashes of its own. equals is identity.
 */
public final class SyncFolder {

    public final String id;
    public final String name;
    public final String path;

    public SyncFolder(String resourceId, String name) {
        this.id = resourceId;
        this.name = name;
        this.path = resourceId + '/' + name;
    }

    public String getPath() {
        return path;
    }

    /**
     * A path without a slash is taken as a bare id with an empty name.
     */
    public static SyncFolder fromPath(String path) {
        final int separator = path.indexOf('/');
        if (separator < 0) {
            return new SyncFolder(path, "");
        }
        return new SyncFolder(path.substring(0, separator), path.substring(separator + 1));
    }
}
