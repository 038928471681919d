package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.ls.iris.common.util.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * One sync run for an account: authenticates, checks that sync may run, finds the sync folder
 * and the library's export file in it, then runs the subclass's steps and the tags step.
 */
abstract class SyncHelperBase {

    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    static final String EXPORT_TITLE = "library.json";
    static final String EXPORT_MIME_TYPE = "application/json";

    protected final Context context;
    private Account account;
    private SyncResult syncResult;
    private Drive driveService;
    private String folderId;

    SyncHelperBase(Context context) {
        this.context = context;
    }

    /**
     * The steps of the sync; the export file holds the library's categories.
     */
    protected abstract boolean runSync(File exportFile);

    /**
     * The folder recordings sync into: the one chosen in the settings, else the one named after
     * the environment in the Drive's root, made if missing.
     */
    static String findSyncFolder(Drive drive, SyncSettings syncSettings) throws IOException {
        final SyncFolder chosen = syncSettings.getSyncFolder();
        if (chosen != null) {
            return chosen.id;
        }
        final String title = SyncSettings.getEnvironmentName();
        final List<File> folders = DriveUtils.listFilesByTitle(drive, title, "root", FOLDER_MIME_TYPE);
        return folders.isEmpty()
                ? DriveUtils.createFolder(drive, "root", title, FOLDER_MIME_TYPE).getId()
                : folders.get(0).getId();
    }

    /**
     * The sync account's authenticator, once signed in, when sync may run now; else null.
     */
    static DriveAuthenticator authenticateSyncAccount(Context context, SyncResult syncResult) {
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        if (!SyncUtils.canSync(context, syncSettings, null, false)) {
            return null;
        }
        final Account account = SyncUtils.getAccountByName(context, syncSettings.getAccountName());
        final DriveAuthenticator authenticator = new DriveAuthenticator(context);
        return account != null && authenticator.authenticate(account, syncResult) ? authenticator : null;
    }

    private File findExportFile() throws IOException {
        final List<File> files = DriveUtils.listFilesByTitle(driveService, EXPORT_TITLE, folderId, EXPORT_MIME_TYPE);
        if (!files.isEmpty()) {
            return files.get(0);
        }
        final File export = new File();
        export.setTitle(EXPORT_TITLE);
        export.setMimeType(EXPORT_MIME_TYPE);
        final ParentReference parent = new ParentReference();
        parent.setId(folderId);
        export.setParents(Collections.singletonList(parent));
        return driveService.files().insert(export, new ByteArrayContent(EXPORT_MIME_TYPE,
                "{\"categories\":[]}".getBytes(StandardCharsets.UTF_8))).execute();
    }

    /**
     * Runs the sync for the account; failures are counted in the result.
     */
    final boolean sync(Account account, SyncResult syncResult) {
        this.account = account;
        this.syncResult = syncResult;
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        if (!SyncUtils.canSync(context, syncSettings, syncResult, true)) {
            return false;
        }
        final DriveAuthenticator authenticator = new DriveAuthenticator(context);
        if (!authenticator.authenticate(account, syncResult)) {
            return false;
        }
        driveService = authenticator.getDriveService();
        final File exportFile;
        try {
            folderId = findSyncFolder(driveService, syncSettings);
            exportFile = findExportFile();
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            Logger.debug("SyncHelperBase", "Sync folder unavailable: " + e);
            return false;
        }
        final boolean synced = runSync(exportFile);
        final boolean tagsSynced = new TagSyncHelper(context, account, syncResult).sync();
        return synced && tagsSynced;
    }

    final Drive getDriveService() {
        return driveService;
    }

    final Account getAccount() {
        return account;
    }

    final SyncResult getSyncResult() {
        return syncResult;
    }

    final String getFolderId() {
        return folderId;
    }
}
