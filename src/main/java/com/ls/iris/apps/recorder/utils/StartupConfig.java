package com.ls.iris.apps.recorder.utils;

/**
 * Configuration read once when the process starts, before any service is set up.
 */
public final class StartupConfig {

    private StartupConfig() {
    }

    /**
     * Nothing in this build is configured at start.
     */
    public static void load() {
    }
}
