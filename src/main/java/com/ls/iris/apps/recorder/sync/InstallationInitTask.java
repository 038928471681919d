/*
 * Fills the Parse installation with the app UUID, the English names of the default locale's
 * country and language, and the current sync account, folder and channel state, then saves it
 * synchronously. It is queued by InstallationHelper's constructor, so it overwrites whatever those
 * fields held before.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.apps.recorder.utils.AppSettings;
import com.parse.ParseInstallation;

import java.util.Collections;
import java.util.Locale;

final class InstallationInitTask implements Runnable {

    private final Context context;
    private final ParseInstallation installation;

    InstallationInitTask(Context context, ParseInstallation installation) {
        this.context = context;
        this.installation = installation;
    }

    @Override
    public void run() {
        installation.put("app_uuid", AppSettings.getAppUuid(context));

        final Locale locale = Locale.getDefault();
        // Names come from Locale.US, so for example a de_DE default gives Germany and German. A
        // locale without a country gives an empty name, which is stored as other.
        final String country = locale.getDisplayCountry(Locale.US);
        final String language = locale.getDisplayLanguage(Locale.US);
        installation.put("country", !country.isEmpty() ? country : "other");
        installation.put("language", !language.isEmpty() ? language : "other");

        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        installation.put("sync_account", syncSettings.getAccountName());
        final SyncFolder syncFolder = syncSettings.getSyncFolder();
        // With no sync folder configured, sync_folder is set to null.
        installation.put("sync_folder", syncFolder != null ? syncFolder.id : null);
        // The sync channel is listed only when sync is enabled; otherwise the channel list is
        // empty.
        installation.put(
            "channels",
            syncSettings.isSyncEnabled()
                ? Collections.singletonList("channel_sync")
                : Collections.EMPTY_LIST);

        InstallationHelper.saveInstallation(installation, false);
    }
}
