/*
 * Turns queued messages into manual, expedited sync requests for the recorder provider authority.
 * Only message code 1 is acted on, and its msg.obj must be the Account to sync.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class SyncRequestHandler extends Handler {

	SyncRequestHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Queues the message on this handler's looper after the given delay in milliseconds; it is
	 * later handled by handleMessage.
	 */
	public void postSyncMessage(Message msg, long delay) {
		sendMessageDelayed(msg, delay);
	}

	@Override
	public void handleMessage(Message msg) {
		// Message 1 requests an expedited sync for the account in msg.obj
		if (msg.what == 1) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			final Account account = (Account) msg.obj;
			ContentResolver.requestSync(account, "com.ls.iris.apps.recorder.provider", extras);
		}
	}
}
