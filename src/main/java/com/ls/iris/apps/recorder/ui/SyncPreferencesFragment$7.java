package com.ls.iris.apps.recorder.ui;

import com.google.android.gms.drive.DriveId;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.common.util.Logger;

class SyncPreferencesFragment$7 implements com.google.android.gms.common.api.s<com.google.android.gms.drive.g> {
    final SyncPreferencesFragment fragment;

    final DriveId driveId;

    SyncPreferencesFragment$7(SyncPreferencesFragment fragment, DriveId driveId) {
        this.fragment = fragment;
        this.driveId = driveId;
    }

    @Override
    public void a(com.google.android.gms.drive.g result) {
        // Nothing is stored unless b().e() holds.
        if (result.b().e()) {
            String name = result.a().b();
            // A null name becomes "" so the summary and SyncFolder always get a string.
            if (name == null) name = "";

            String resourceId = driveId.a();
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
