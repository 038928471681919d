/*
 * Callback for background installation saves. On any error it hands the installation to
 * saveEventually so the save is retried later; success needs nothing.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

final class InstallationSaveCallback extends SaveCallback {

    private final ParseObject installation;

    InstallationSaveCallback(ParseObject installation) {
        this.installation = installation;
    }

    @Override
    public void done(ParseException e) {
        if (e != null) {
            installation.saveEventually();
        }
    }
}
