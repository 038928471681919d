// Stand-in for Google Play services: the Drive folder picker. It offers the folders that the
// connected account has on Drive, read through the Drive REST API at the root URL that the system
// property "recorder.drive.rootUrl" names (Google's by default); the result's "response_drive_id"
// carries the chosen folder's id and title.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The folder list is fetched on a new thread and offered in a dialog on the UI thread; when the
 * call fails or finds no folders, a toast shows and the activity finishes without setting a
 * result, as cancelling the dialog does, so the caller gets RESULT_CANCELED.
 */
public final class PickerActivity extends Activity {

    static final String EXTRA_ACCOUNT_NAME = "accountName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE))
                .setSelectedAccountName(getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
        final Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty("recorder.drive.rootUrl", "https://www.googleapis.com/")).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> found;
                String failure = null;
                try {
                    found = drive.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                            .execute().getItems();
                } catch (IOException e) {
                    found = null;
                    failure = "Drive cannot be reached: " + e.getMessage();
                }
                final List<File> folders = found;
                final String message = failure;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offer(folders, message);
                    }
                });
            }
        }).start();
    }

    private void offer(final List<File> folders, String failure) {
        if (folders == null || folders.isEmpty()) {
            Toast.makeText(this, failure != null ? failure : "No folders on Drive", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String[] titles = new String[folders.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = folders.get(i).getTitle();
        }
        new AlertDialog.Builder(this)
                .setTitle("Drive folder")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File folder = folders.get(which);
                        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(folder.getId(), folder.getTitle())));
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
