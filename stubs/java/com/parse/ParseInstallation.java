// Stand-in for Parse: this process's installation (one per process, with its installationId), saved like any ParseObject.
package com.parse;

import java.util.UUID;

public class ParseInstallation extends ParseObject {

    private static ParseInstallation currentInstallation;

    private ParseInstallation() {
        super("_Installation");
        put("installationId", UUID.randomUUID().toString());
        put("deviceType", "android");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            currentInstallation = new ParseInstallation();
        }
        return currentInstallation;
    }

    /**
     * The object id the backend gave the current installation, or null when there is none yet or
     * it was never saved. Unlike getCurrentInstallation this creates nothing.
     */
    static synchronized String currentObjectId() {
        return currentInstallation != null ? currentInstallation.getObjectIdInternal() : null;
    }

    /**
     * The installations in the backend ("_Installation" rows), for push targets.
     */
    public static ParseQuery<ParseInstallation> getQuery() {
        return new ParseQuery<>("_Installation");
    }
}
