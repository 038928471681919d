/*
 * Sets up the recorder application when its process starts. onCreate loads startup configuration,
 * logs whether all features are unlocked, initializes Parse with HomeActivity as the default push
 * target, and starts action logging. It then starts the upload and download services when sync is
 * allowed.
 */
package com.ls.iris.apps.recorder;

import android.content.Intent;
import android.content.SyncResult;

import com.ls.iris.apps.recorder.sync.InstallationHelper;
import com.ls.iris.apps.recorder.sync.RecordingsDownloadService;
import com.ls.iris.apps.recorder.sync.RecordingsUploadService;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.apps.recorder.ui.HomeActivity;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.StartupConfig;
import com.ls.iris.common.ActivityMonitorApplication;
import com.ls.iris.common.util.Logger;
import com.parse.Parse;
import com.parse.PushService;

public final class RecorderApp extends ActivityMonitorApplication {
    private static final String logTag = Logger.tagFor(RecorderApp.class);

    private void logUnlockStatus () {
        // Only logs; nothing else in this class reads the unlock state.
        if (AppSettings.get(this).isAllFeaturesUnlocked()) Logger.info(logTag, "All features unlocked!");
    }

    private void initServices () {
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        PushService.setDefaultPushCallback(this, HomeActivity.class);
        // getInstance is called only for its side effects, and the returned instance is discarded.
        InstallationHelper.getInstance(this);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        StartupConfig.load();
        logUnlockStatus();
        initServices();

        ActionLogger.start();

        // Upload and download each start once per process start, and only if canSync allows it
        // for the current settings. The fresh SyncResult is not read afterwards.
        if (SyncUtils.canSync(this, SyncSettings.getInstance(this), new SyncResult(), false)) {
            final Intent uploadIntent = new Intent(this, RecordingsUploadService.class);
            startService(uploadIntent);
            final Intent downloadIntent = new Intent(this, RecordingsDownloadService.class);
            startService(downloadIntent);
        }
    }
}
