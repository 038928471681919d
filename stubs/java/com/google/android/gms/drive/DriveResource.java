// Stand-in for Google Play services: a Drive file or folder, and the result of reading its metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    final class MetadataResult {

        private final Status status;
        private final Metadata metadata;

        MetadataResult(boolean success, String title) {
            this.status = new Status(success);
            this.metadata = new Metadata(title);
        }

        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
