// Stand-in for Google Play services: a Drive folder (DriveFolder), under the name the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.k;

public final class e {

    private final DriveId driveId;

    e(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * The folder's metadata (getMetadata), for a connected client.
     */
    public PendingResult<g> a(k client) {
        return new PendingResult<g>(new g(client.c(), driveId.title));
    }
}
