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
}
