/*
 * Makes a recording playable from Drive in the background, then chooses the fragment's next step
 * on the main thread. A null result means go ahead. The authenticator field, set only after
 * sign-in succeeds, tells onPostExecute whether to reload or to replay a file the device holds.
 * Errors split three ways: a recoverable sign-in prompt, other sign-in failures, and the rest for
 * handleDataSourceError.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.sync.DriveAuthenticator;
import com.ls.iris.apps.recorder.sync.DriveUtils;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.NetworkUtils;

import java.io.IOException;

/**
 * Prepares the Drive copy for playing: signs in to Drive with the sync account and fetches a
 * fresh download link into the recording's row, then has the fragment load it. A recording that
 * turns out to be on the device needs neither and is played again.
 */
final class RemoteTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = Logger.makeTag(RemoteTask.class);

    private final PlayerFragment fragment;
    private final Context context;
    private final Uri mediaUri;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible on
     * the main thread.
     */
    private DriveAuthenticator authenticator;

    RemoteTask(PlayerFragment fragment) {
        this.fragment = fragment;
        Activity activity = fragment.getActivity();
        // Null when the fragment is detached, and doInBackground then does nothing.
        context = activity != null ? activity.getApplicationContext() : null;
        mediaUri = fragment.getArguments().getParcelable(PlayerFragment.EXTRA_MEDIA_URI);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // With nothing to check, the null result leads to replay if the fragment is still
        // attached.
        if (context == null || mediaUri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String data = queryData(resolver);
        // A file: URI means the recording is on the device, so neither the network nor a sign-in
        // is needed.
        if (data != null && data.startsWith("file:")) {
            return null;
        }
        if (!NetworkUtils.isConnected(context)) {
            return new NetworkException();
        }

        Account account = SyncUtils.getAccountByName(context, SyncSettings.getInstance(context).getAccountName());
        if (account == null) {
            // A missing account is reported as a sign-in failure, which shows the authorisation
            // message.
            return new GoogleAuthException("No sync account on this device");
        }
        DriveAuthenticator driveAuthenticator = new DriveAuthenticator(context);
        try {
            driveAuthenticator.setAccountAndFetchToken(account);
        } catch (GoogleAuthException | IOException e) {
            Logger.d(TAG, "Drive sign-in failed: " + e);
            // A UserRecoverableAuthException is caught here too, because it is a
            // GoogleAuthException, and it carries the prompt.
            return e;
        }
        if (data != null) {
            // Download links expire; a null result keeps the stored one
            DriveUtils.refreshDownloadUrl(driveAuthenticator.getDriveService(), resolver, Uri.parse(data));
        }
        // Set once sign-in succeeds, even when there was no link to refresh.
        authenticator = driveAuthenticator;
        return null;
    }

    private String queryData(ContentResolver resolver) {
        String id = Recordings.getRecordingId(mediaUri);
        // A URI without a recording id gives no source, so the task goes on to sign-in.
        if (id == null) {
            return null;
        }
        return Recordings.queryData(resolver, id);
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (fragment.getActivity() == null) {
            return;
        }
        if (error == null) {
            if (authenticator != null) {
                fragment.authenticator = authenticator;
                fragment.reload();
            } else {
                fragment.replay();
            }
        } else if (error instanceof UserRecoverableAuthException) {
            // This is tested before GoogleAuthException, its superclass, so the prompt can be
            // reached. The result returns to the fragment under REQUEST_CODE_AUTHENTICATE.
            Intent intent = ((UserRecoverableAuthException) error).getIntent();
            if (intent != null) {
                fragment.startActivityForResult(intent, PlayerFragment.REQUEST_CODE_AUTHENTICATE);
            } else {
                failedToAuthorise();
            }
        } else if (error instanceof GoogleAuthException) {
            failedToAuthorise();
        } else {
            fragment.handleDataSourceError(error);
        }
    }

    private void failedToAuthorise() {
        // Stops the loading animation so the message is not left under a running bar.
        fragment.multiColorProgressBar.stop();
        fragment.showMessage(R.string.Failed_to_authorise);
    }
}
