// Stand-in for Google Play services: a Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class DriveFolder implements DriveResource {

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * The folder's metadata, for a connected client.
     */
    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return new PendingResult<MetadataResult>(new MetadataResult(client.isConnected(), driveId.title));
    }
}
