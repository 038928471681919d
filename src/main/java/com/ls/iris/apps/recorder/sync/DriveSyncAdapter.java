package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Android's sync manager runs the Drive sync of an account through this adapter, on its own
 * thread.
 */
final class DriveSyncAdapter extends AbstractThreadedSyncAdapter {

    DriveSyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        new DriveSyncHelper(getContext()).sync(account, syncResult);
    }
}
