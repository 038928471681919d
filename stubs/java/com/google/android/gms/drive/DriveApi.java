// Stand-in for Google Play services: the Drive API of a connected client.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.k;

public final class DriveApi {

    DriveApi() {
    }

    /**
     * A builder for the folder picker (newOpenFileActivityBuilder).
     */
    public OpenFileActivityBuilder a() {
        return new OpenFileActivityBuilder();
    }

    /**
     * The folder with that id (getFolder).
     */
    public e a(k client, DriveId driveId) {
        return new e(driveId);
    }
}
