/*
 * Gets an OAuth2 token with the full Drive scope for a chosen Android account and builds a Drive
 * client from the same credential. authenticate wraps setAccountAndFetchToken and turns auth and
 * I/O failures into SyncResult counts and a false result. When the user can resolve the failure,
 * it also posts a notification. Token and client are kept in fields, and their getters throw until
 * they have been set, so callers must authenticate first.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.StartupConfig;
import com.ls.iris.common.util.Logger;

import java.io.IOException;
import java.util.Collections;

public class DriveAuthenticator {

    private final Context context;

    /**
     * A null token is what isAuthenticated reports as not authenticated.
     */
    private String authToken; // Cached auth token
    private Account account; // Currently set account
    private Drive driveService; // Current drive service

    public DriveAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * The credential is bound to the account by name only, so account must not be null.
     */
    public static GoogleAccountCredential createDriveCredential(Context context, Account account) {
        final GoogleAccountCredential credential =
            GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccountName(account.name);
        return credential;
    }

    public static Drive createDriveService(Context context, GoogleAccountCredential credential) {
        // Uses Android's compatible HTTP transport and Jackson JSON, and takes its root URL from
        // StartupConfig instead of the library default.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .setRootUrl(StartupConfig.getDriveRootUrl())
                .build();
    }

    protected void showAuthNotification(UserRecoverableAuthException e) {
        final Intent intent = e.getIntent();
        // An exception without a resolution intent gets no notification, because there would be
        // nothing for the user to open.
        if (intent == null) {
            return;
        }
        // With fixed request code 1 and FLAG_UPDATE_CURRENT, a later failure updates the existing
        // pending intent instead of adding another.
        final PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification n = new NotificationCompat.Builder(context)
            .setContentTitle(context.getText(R.string.Failed_to_authorise))
            .setContentText(context.getText(R.string.Google_Drive))
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_stat_icon)
            .setContentIntent(pi)
            .build();
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id makes repeated failures replace one notification instead of
        // stacking several.
        nm.notify(403, n);
    }

    public boolean isAuthenticated() { return authToken != null; }

    public void setAccountAndFetchToken(Account account) throws GoogleAuthException, IOException {
        // The account is set before the token fetch. If the fetch throws, account holds the new
        // value while token and service keep their earlier values.
        this.account = account;
        final GoogleAccountCredential credential = createDriveCredential(context, account);
        // getToken is a blocking network call, so this method must run off the main thread, as it
        // does during a sync.
        this.authToken = credential.getToken();
        this.driveService = createDriveService(context, credential);
    }

    public boolean authenticate(Account account, SyncResult result) {
        try {
            setAccountAndFetchToken(account);
            return true;
        } catch (GoogleAuthException e) {
            // SyncResult counts auth exceptions as a hard error and I/O exceptions as a soft one,
            // so the two failures are recorded differently.
            result.stats.numAuthExceptions++;
            Logger.debug("GoogleDriveApiAuthenticator.class", "Authentication failed: " + e);
            if (e instanceof UserRecoverableAuthException) {
                showAuthNotification((UserRecoverableAuthException)e);
            }
            return false;
        } catch (IOException e) {
            result.stats.numIoExceptions++;
            Logger.debug("GoogleDriveApiAuthenticator.class", "Failed to get auth token: " + e);
            return false;
        }
    }

    public final Drive getDriveService() {
        if (driveService == null) {
            throw new IllegalStateException("getDriveService() should be called after authenticate() returned true");
        }
        return driveService;
    }

    public final String getAuthToken() {
        if (authToken == null) {
            throw new IllegalStateException("getAuthToken() should be called after authenticate() returned true");
        }
        return authToken;
    }
}
