package com.ls.iris.apps.recorder.ui;

import java.io.IOException;

/**
 * The source could not be reached because the device has no network connection.
 */
final class NetworkException extends IOException {

    NetworkException() {
        super("No network connection");
    }
}
