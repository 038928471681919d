package com.ls.iris.apps.recorder.ui;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveId;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.common.util.Logger;

class SyncPreferencesFragment$7 implements ResultCallback<DriveResource.MetadataResult> {
    final SyncPreferencesFragment fragment;

    final DriveId driveId;

    SyncPreferencesFragment$7(SyncPreferencesFragment fragment, DriveId driveId) {
        this.fragment = fragment;
        this.driveId = driveId;
    }

    @Override
    public void onResult(DriveResource.MetadataResult result) {
        // Nothing is stored unless the metadata was read.
        if (result.getStatus().isSuccess()) {
            String name = result.getMetadata().getTitle();
            // A null name becomes "" so the summary and SyncFolder always get a string.
            if (name == null) name = "";

            String resourceId = driveId.getResourceId();
            // A DriveId without a resource id is skipped, since the SyncFolder is built from that
            // id.
            if (resourceId == null) {
                Logger.debug(SyncPreferencesFragment.TAG, "updateSyncFolder() DriveId has no resource id. Skipping.");
            } else {
                // Create a SyncFolder with the resource ID and the name
                SyncFolder syncFolder = new SyncFolder(resourceId, name);
                // Store it in the persistent repository and show it in the preferences UI
                fragment.syncSettings.setSyncFolder(syncFolder);
                fragment.folderPref.setSummary(name);
            }
        }
    }
}
