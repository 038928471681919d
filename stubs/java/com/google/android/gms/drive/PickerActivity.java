// Stand-in for Google Play services: the Drive folder picker. The user names the folder; the
// result's "response_drive_id" carries it with a new id.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.util.UUID;

public final class PickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText title = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Drive folder")
                .setView(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DriveId folder = new DriveId(UUID.randomUUID().toString(), title.getText().toString());
                        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", folder));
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
