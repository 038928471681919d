/*
 * Caches the user's sync choices and persists them in the private "SyncSettings" preferences file,
 * loading all of them once in the constructor. Setters compare against the cached value and store
 * a change with apply. Where needed, they push work to one background thread: SyncTask switches
 * sync on or off for an account, and ComponentStateTask enables or disables a broadcast receiver.
 * Account and folder changes are also passed to InstallationHelper, and can trigger
 * SyncStatusService.updateStatus. Three sets of deleted cloud ids, for tags, categories and
 * recordings, are guarded by the instance lock and handed out only as copies.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.common.Environment;
import com.ls.iris.common.util.DbUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Applies and persists the sync settings.
 */
public final class SyncSettings {

	/**
	 * Process-wide singleton built from the application context. Only getInstance and the
	 * deleted-id methods are synchronized.
	 */
	private static SyncSettings instance;

	/**
	 * Always the application context, since the only caller, getInstance, passes that.
	 */
	private final Context context;

	/**
	 * One worker thread, so SyncTask and ComponentStateTask jobs run one at a time, in the order
	 * they were submitted.
	 */
	private final ExecutorService executor;
	private final SharedPreferences preferences;

	private boolean syncEnabled;
	private String accountName;
	/**
	 * Bit set of requested sync work. Each change takes the value returned by flagSet and writes
	 * it under "sync.flags".
	 */
	private int syncFlags;
	private boolean onChargerOnly;
	private boolean wifiOnly;
	private SyncFolder syncFolder;

	/**
	 * Cloud ids of locally deleted items, kept until the matching clear or remove method runs.
	 * Every change rewrites the whole set under its preference key.
	 */
	private final Set<String> deletedTagIds;
	private final Set<String> deletedCategoryIds;
	private final Set<String> deletedRecordingIds;

	private final SyncFlagSet flagSet;
	private final InstallationHelper installationHelper;

	public static synchronized SyncSettings getInstance(Context context) {
		if (instance == null) {
			instance = new SyncSettings(context.getApplicationContext());
		}
		return instance;
	}

	private SyncSettings(Context context) {
		this.context = context;
		executor = DbUtils.nonNull(Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder()
						.setNameFormat("SyncSettingsThread-%d")
						.build()));
		preferences = DbUtils.nonNull(context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE));
		installationHelper = InstallationHelper.getInstance(context);

		// Defaults when nothing is stored: sync off, no account, charger-only off, Wi-Fi-only on.
		syncEnabled = preferences.getBoolean("sync.enabled", false);
		// Each stored set is copied into a new HashSet, and an absent key yields an empty set.
		// Later adds and removes change these copies, which are then written back.
		deletedTagIds = new HashSet<>(DbUtils.nonNull(preferences.getStringSet("sync.tags.deleted", new HashSet<>())));
		deletedCategoryIds = new HashSet<>(DbUtils.nonNull(preferences.getStringSet("sync.categories.deleted", new HashSet<>())));
		deletedRecordingIds = new HashSet<>(DbUtils.nonNull(preferences.getStringSet("sync.recordings.deleted", new HashSet<>())));

		accountName = preferences.getString(context.getString(R.string.key_preference_sync_accounts), null);
		onChargerOnly = preferences.getBoolean(context.getString(R.string.key_preference_sync_on_charger_only), false);
		wifiOnly = preferences.getBoolean(context.getString(R.string.key_preference_sync_on_wifi_only), true);

		syncFlags = preferences.getInt("sync.flags", 0);
		// flagSet starts from the stored bits, so flags set before a restart are kept.
		flagSet = SyncFlagSet.fromFlags(syncFlags);

		final SharedPreferences syncPreferences = context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE);
		final String syncFolderPath = syncPreferences.getString(context.getString(R.string.key_preference_sync_folder), null);
		// With no stored path the folder stays null until setSyncFolder is called.
		if (syncFolderPath != null) {
			syncFolder = SyncFolder.fromPath(syncFolderPath);
		}
	}

	/**
	 * Runs on the single-thread executor, so account changes are applied in submission order.
	 */
	private void submitSyncTask(final Account account, final boolean enableSync, final boolean allowDelay) {
		// A null account is ignored. This covers both having no previous account and clearing the
		// account.
		if (account == null) {
			return;
		}
		executor.submit(new SyncTask(context, installationHelper, "com.ls.iris.apps.recorder.provider", account, enableSync, allowDelay));
	}

	public static String getEnvironmentName() {
		return Environment.getName();
	}

	public void setSyncFlags(int flags) {
		syncFlags = flagSet.addFlags(flags);
		preferences.edit().putInt("sync.flags", syncFlags).apply();
	}

	public void setSyncAccount(Account account, boolean allowDelay) {
		// Disable previous account sync
		final Account previousAccount = SyncUtils.getAccountByName(context, accountName);
		// The disable task for the old account is queued before the enable task for the new one,
		// so the executor runs them in that order. Choosing the same account again skips the
		// disable, so it is not switched off and back on.
		if (account == null || !account.equals(previousAccount)) {
			submitSyncTask(previousAccount, false, false);
		}

		// Enable the new account sync
		submitSyncTask(account, syncEnabled, true);

		// Persist the account
		accountName = account == null ? null : account.name;
		preferences.edit()
				.putString(context.getString(R.string.key_preference_sync_accounts), account != null ? account.name : null)
				.apply();

		// The installation and the status service are told only about an actual account change, not
		// a re-selection.
		if (account != null && !account.equals(previousAccount)) {
			installationHelper.updateSyncAccount(DbUtils.nonNull(account.name));
		}

		// Status is refreshed when a set account is cleared, or when a different account is
		// chosen. Clearing when none was set does nothing here.
		if (account == null && previousAccount != null ||
			account != null && !account.equals(previousAccount)) {
			SyncStatusService.updateStatus(context);
		}
	}

	public void setSyncFolder(SyncFolder syncFolder) {
		// A null argument throws NullPointerException here, because equals is called on it.
		if (syncFolder.equals(this.syncFolder)) {
			return;
		}
		// Folders that differ by equals but share a path are still persisted and passed to the
		// installation, but do not refresh the status.
		final boolean folderChanged = this.syncFolder == null || !syncFolder.path.equals(this.syncFolder.path);

		this.syncFolder = syncFolder;

		preferences.edit().putString(context.getString(R.string.key_preference_sync_folder), syncFolder.getPath()).apply();
		installationHelper.updateSyncFolder(syncFolder.id);
		if (folderChanged) {
			SyncStatusService.updateStatus(context);
		}
	}

	public synchronized void addDeletedTag(String cloudId) {
		// Set.add returns false for an id already held, so repeating a deletion writes nothing.
		if (deletedTagIds.add(cloudId)) {
			preferences.edit().putStringSet("sync.tags.deleted", deletedTagIds).apply();
		}
	}

	public void setOnChargerOnly(boolean onChargerOnly) {
		final String key = context.getString(R.string.key_preference_sync_on_charger_only);
		// The preference is written and the receiver toggled only on an actual change, so repeated
		// calls with the same value queue nothing.
		if (this.onChargerOnly != onChargerOnly) {
			this.onChargerOnly = onChargerOnly;
			preferences.edit().putBoolean(key, onChargerOnly).apply();
			// Switch the charging state receiver to match the setting
			executor.submit(new ComponentStateTask(
					DbUtils.nonNull(context.getPackageManager()),
					new ComponentName(context, ChargerStateReceiver.class),
					onChargerOnly));
		}
	}

	public void setSyncEnabled(boolean syncEnabled, boolean allowDelay) {
		// On a change, observers of the recordings table are notified first. Then the account's
		// sync is switched and the connectivity receiver enabled or disabled on the executor. With
		// no change and allowDelay true, a sync with flags 511 is requested after 1000 ms instead.
		if (syncEnabled != this.syncEnabled) {
			context.getContentResolver().notifyChange(Recordings.recordingsUri, null, false);

			this.syncEnabled = syncEnabled;
			preferences.edit().putBoolean("sync.enabled", syncEnabled).apply();

			final Account account = SyncUtils.getAccountByName(context, accountName);
			// When the stored name matches no account on the device, only the receiver is
			// switched.
			if (account != null) {
				submitSyncTask(account, syncEnabled, true);
			}

			executor
					.submit(new ComponentStateTask(
					DbUtils.nonNull(context.getPackageManager()),
					new ComponentName(context, ConnectivityStateReceiver.class),
					syncEnabled));
		} else if (allowDelay) {
			SyncUtils.requestSyncAfterDelayWithFlags(
					context,
					1000,
					511);
		}
	}

	/**
	 * Needs both sync enabled and an account name. Network and charger conditions are checked
	 * separately in SyncUtils.canSync.
	 */
	public boolean isSyncReady() {
		return syncEnabled && accountName != null;
	}

	public void clearSyncFlags(int flags) {
		syncFlags = flagSet.removeFlags(flags);
		preferences.edit().putInt("sync.flags", syncFlags).apply();
	}

	public synchronized void addDeletedCategory(String category) {
		if (deletedCategoryIds.add(category)) {
			preferences.edit().putStringSet("sync.categories.deleted", deletedCategoryIds).apply();
		}
	}

	public void setWifiOnly(boolean wifiOnly) {
		if (this.wifiOnly != wifiOnly) {
			this.wifiOnly = wifiOnly;
			preferences.edit().putBoolean(context.getString(R.string.key_preference_sync_on_wifi_only), wifiOnly).apply();
		}
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public String getAccountName() {
		return accountName;
	}

	public synchronized void addDeletedRecording(String cloudId) {
		if (deletedRecordingIds.add(cloudId)) {
			preferences.edit().putStringSet("sync.recordings.deleted", deletedRecordingIds).apply();
		}
	}

	public boolean isOnChargerOnly() {
		return onChargerOnly;
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public SyncFolder getSyncFolder() {
		return syncFolder;
	}

	public synchronized void clearDeletedTags() {
		// An already empty set is not rewritten.
		if (!deletedTagIds.isEmpty()) {
			deletedTagIds.clear();
			preferences.edit().putStringSet("sync.tags.deleted", deletedTagIds).apply();
		}
	}

	public synchronized void removeDeletedTags(Collection<String> handled) {
		// removeAll returns true only if at least one handled id was held, so nothing is written
		// when none were.
		if (deletedTagIds.removeAll(handled)) {
			preferences.edit().putStringSet("sync.tags.deleted", deletedTagIds).apply();
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads add or
	 * remove ids.
	 */
	public synchronized Set<String> getDeletedTags() {
		return new HashSet<>(deletedTagIds);
	}

	public synchronized void clearDeletedCategories() {
		if (!deletedCategoryIds.isEmpty()) {
			deletedCategoryIds.clear();
			preferences.edit().putStringSet("sync.categories.deleted", deletedCategoryIds).apply();
		}
	}

	public synchronized void removeDeletedCategories(Collection<String> handled) {
		if (deletedCategoryIds.removeAll(handled)) {
			preferences.edit().putStringSet("sync.categories.deleted", deletedCategoryIds).apply();
		}
	}

	public synchronized Set<String> getDeletedCategories() {
		return new HashSet<>(deletedCategoryIds);
	}

	public synchronized void clearDeletedRecordings() {
		if (!deletedRecordingIds.isEmpty()) {
			deletedRecordingIds.clear();
			preferences.edit().putStringSet("sync.recordings.deleted", deletedRecordingIds).apply();
		}
	}

	public synchronized void removeDeletedRecordings(Collection<String> handled) {
		if (deletedRecordingIds.removeAll(handled)) {
			preferences.edit().putStringSet("sync.recordings.deleted", deletedRecordingIds).apply();
		}
	}

	public synchronized Set<String> getDeletedRecordings() {
		return new HashSet<>(deletedRecordingIds);
	}

	public int getSyncFlags() {
		return syncFlags;
	}
}
