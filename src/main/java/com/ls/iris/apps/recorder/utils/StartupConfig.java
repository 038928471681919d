package com.ls.iris.apps.recorder.utils;

/**
 * Configuration read once when the process starts, before any service is set up.
 */
public final class StartupConfig {

    private static final String DEFAULT_DRIVE_ROOT_URL = "https://www.googleapis.com/";

    private static volatile String driveRootUrl = DEFAULT_DRIVE_ROOT_URL;

    private StartupConfig() {
    }

    /**
     * The Drive service's root URL comes from the system property "recorder.drive.rootUrl", if set.
     */
    public static void load() {
        driveRootUrl = System.getProperty("recorder.drive.rootUrl", DEFAULT_DRIVE_ROOT_URL);
    }

    public static String getDriveRootUrl() {
        return driveRootUrl;
    }
}
