package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Debounces sync requests: reset drops the pending request, and scheduleSync posts a new one that
 * SyncRequestHandler turns into a ContentResolver.requestSync on its own thread once the delay is
 * over. The key of a request is the account itself.
 */
final class SyncScheduler {

	private static SyncScheduler instance;

	private final SyncRequestHandler handler;

	static synchronized SyncScheduler getInstance() {
		if (instance == null) {
			instance = new SyncScheduler();
		}
		return instance;
	}

	private SyncScheduler() {
		final HandlerThread thread = new HandlerThread("SyncSchedulerThread");
		thread.start();
		handler = new SyncRequestHandler(thread.getLooper());
	}

	/**
	 * Removes the sync request that has not been handed to the framework yet, if any.
	 */
	void reset() {
		handler.removeMessages(1);
	}

	Account getAccountKey(Account account) {
		return account;
	}

	void scheduleSync(Account accountKey, long delayMillis) {
		final Message msg = handler.obtainMessage(1, accountKey);
		handler.postSyncMessage(msg, delayMillis);
	}
}
