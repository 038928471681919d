// Stand-in for Google Play services: the Drive API of a connected client.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

public final class DriveApi {

    DriveApi() {
    }

    /**
     * A builder for the folder picker.
     */
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /**
     * The folder with that id.
     */
    public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
        return new DriveFolder(driveId);
    }
}
