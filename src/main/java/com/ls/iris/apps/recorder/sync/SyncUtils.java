/*
 * Decides whether a sync may run, and asks for one. The request methods all end in
 * requestSyncAfterDelayWithFlags. It records the flags in SyncSettings, checks canSync, resolves
 * the stored account name to a device account and passes that account's key to SyncScheduler.
 * canSync checks the settings first and the device state after, and isOnCharger reads the sticky
 * battery broadcast.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.BatteryManager;
import android.os.Build;

import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.NetworkUtils;

/**
 * Utils for the whole sync.
 */
public final class SyncUtils {

	/**
	 * Searches only accounts of type "com.google". A null name, or no account with that name,
	 * returns null.
	 */
	public static Account getAccountByName(Context context, String accountName) {
		if (accountName != null) {
			final AccountManager accountManager = AccountManager.get(context);
			for (Account account : accountManager.getAccountsByType("com.google")) {
				if (account.name.equals(accountName)) {
					return account;
				}
			}
		}
		return null;
	}

	public static boolean requestSync(Context context) {
		return requestSyncAfterDelay(context, 1000);
	}

	public static boolean requestSyncWithFlags(Context context, int flags) {
		return requestSyncAfterDelayWithFlags(context, 1000, flags);
	}

	public static boolean requestSyncAfterDelay(Context context, long delayMillis) {
		return requestSyncAfterDelayWithFlags(context, delayMillis, 0);
	}

	public static boolean requestSyncAfterDelayWithFlags(Context context, long delayMillis, int flags) {
		final SyncSettings syncSettings = SyncSettings.getInstance(context);

		// Flags are stored before the checks, so they are recorded even when this method then
		// returns false.
		syncSettings.setSyncFlags(flags);
		if (!canSync(context, syncSettings, null, false)) {
			return false;
		}

		final Account account = getAccountByName(context, syncSettings.getAccountName());
		if (account == null) {
			return false;
		}

		final SyncScheduler syncScheduler = SyncScheduler.getInstance();
		// reset runs before scheduleSync on the same scheduler instance. The shorter variants pass
		// a delay of 1000 ms and flags 0 where they take none.
		syncScheduler.reset();
		syncScheduler
				.scheduleSync(syncScheduler.getAccountKey(account), delayMillis);
		return true;
	}

	/**
	 * Stops at the first failing check, in this order: sync enabled, account set, any network,
	 * Wi-Fi if Wi-Fi-only, charger if charger-only. Only the three device-state failures add to
	 * syncResult.stats.numIoExceptions, which SyncResult counts as a soft error. A null syncResult
	 * skips that count.
	 */
	public static boolean canSync(Context context, SyncSettings syncSettings, SyncResult syncResult, boolean log) {
		if (!syncSettings.isSyncEnabled()) {
			if (log) {
				Logger.debug("SyncUtils", "canSync(): Sync disabled.");
			}
			return false;
		}

		if (syncSettings.getAccountName() == null) {
			if (log) {
				Logger.debug("SyncUtils", "canSync(): Sync account is not set.");
			}
			return false;
		}

		if (!NetworkUtils.isConnected(context)) {
			if (log) {
				Logger.debug("SyncUtils", "canSync(): No network.");
			}
			if (syncResult != null) {
				syncResult.stats.numIoExceptions++;
			}
			return false;
		}

		if (syncSettings.isWifiOnly() && !NetworkUtils.isWifiConnected(context)) {
			if (log) {
				Logger.debug("SyncUtils", "canSync(): Not connected to Wi-Fi.");
			}
			if (syncResult != null) {
				syncResult.stats.numIoExceptions++;
			}
			return false;
		}

		if (syncSettings.isOnChargerOnly() && !isOnCharger(context)) {
			if (log) {
				Logger.debug("SyncUtils", "canSync(): Not on charger.");
			}
			if (syncResult != null) {
				syncResult.stats.numIoExceptions++;
			}
			return false;
		}

		return true;
	}
	@SuppressLint("InlinedApi")
	public static boolean isOnCharger(Context context) {
		final Context applicationContext = context.getApplicationContext();
		// Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
		// intent. EXTRA_PLUGGED falls back to -1, which matches no plug type, so the result is
		// then false.
		final Intent batteryIntent = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		final int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean onCharger = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
		// Wireless charging counts only from API 17, where that constant exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			onCharger |= plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		}
		return onCharger;
	}
}
