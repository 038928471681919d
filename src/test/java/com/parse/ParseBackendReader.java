// Stand-in for Parse, test side: reads the in-process backend's state back (installation rows, Tag rows, push inboxes) as copies.
package com.parse;

import java.util.List;
import java.util.Map;

/**
 * Test code, not a test. Every result is a copy taken now; rows come in the order they were created
 * and carry their "objectId".
 */
public final class ParseBackendReader {

    private ParseBackendReader() {
    }

    /**
     * The JSON strings of the pushes kept for the installation whose app_uuid is the given one
     * (oldest first). Pushes to this process's current installation were broadcast instead and are
     * not here.
     */
    public static List<String> pushesFor(String installationAppUuid) {
        return ParseBackend.get().inboxCopy(installationAppUuid);
    }

    /**
     * The saved installation rows ("_Installation").
     */
    public static List<Map<String, Object>> installations() {
        return ParseBackend.get().rowCopies("_Installation");
    }

    /**
     * The Tag rows of the cloud functions: recording_cloud_id, data, position (Integer), type,
     * updatedAt (Date).
     */
    public static List<Map<String, Object>> tags() {
        return ParseBackend.get().rowCopies("Tag");
    }
}
