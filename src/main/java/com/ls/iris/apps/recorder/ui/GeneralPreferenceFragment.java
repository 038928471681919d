/*
 * Builds the general settings screen from pref_general and attaches a listener object to each
 * preference: audio format, sound quality, recording storage, sync, notification LED and promo
 * code. onCreate runs a fixed order of steps. Audio format is set up before soundQualityPreference
 * is assigned, so its first change callback leaves quality untouched; setupSoundQuality fills
 * those entries afterwards. The promo helpers add or remove preference nodes from XML resources
 * and check for the node first, so the promo and license callbacks can call them repeatedly
 * without duplicates. onResume refreshes the sync summary from the sync settings.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.RecordingController;
import com.ls.iris.common.Environment;
import com.ls.iris.common.util.DbUtils;
import com.ls.iris.common.ui.ProgressPreference;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

public final class GeneralPreferenceFragment extends PreferenceFragment
{
	/**
	 * Static, so every fragment instance shares the same listener object. applySavedSoundQuality
	 * calls it directly as well as attaching it.
	 */
	private static Preference.OnPreferenceChangeListener soundQualityChangeListener = new SoundQualityChangeListener();

	private Preference syncPreference;

	/**
	 * Created lazily by PromoCodeClickListener and reused for every offline click.
	 */
	Toast promoToast;

	/**
	 * Stays null until onCreate assigns it. AudioFormatChangeListener reads it to rebuild the
	 * quality entries.
	 */
	ListPreference soundQualityPreference;

	private final Preference.OnPreferenceClickListener promoClickListener = new PromoCodeClickListener(this);

	/**
	 * Resolves the key from a string resource through getText before the lookup.
	 */
	private Preference findPreferenceByTextRes(int keyRes)
	{
		return super.findPreference(getText(keyRes));
	}

	private void bindSyncPreference(Context context)
	{
		// onResume reads this field, so the binding here must happen in onCreate first.
		syncPreference = findPreference(context.getString(R.string.key_preference_sync));
		syncPreference.setOnPreferenceClickListener(new SyncClickListener(this));
	}

	private static void setupSoundQuality(Context context, ListPreference soundQuality)
	{
		// Labels the quality levels with file sizes for whichever recorder factory the controller
		// currently reports.
		updateQualityEntries(context, soundQuality,
			RecordingController.getRecorderFactory(context));

		soundQuality.setOnPreferenceClickListener(new SoundQualityClickListener(soundQuality, context));
	}

	/**
	 * Replays the stored quality value through the shared listener so the screen reflects it at
	 * startup. The listener is attached for user changes only in the full version.
	 */
	private static void applySavedSoundQuality(Preference soundQuality)
	{
		// Changes are only accepted in the full version; the current value is applied either way.
		if (AppSettings.getInstance().isFullVersion())
		{
			soundQuality.setOnPreferenceChangeListener(soundQualityChangeListener);
		}

		Context context = soundQuality.getContext();
		// The first value of pref_sound_quality_list_values is the fallback when nothing is stored
		// yet.
		String defaultQuality = context.getResources().getStringArray(R.array.pref_sound_quality_list_values)[0];
		soundQualityChangeListener.onPreferenceChange(soundQuality, PreferenceManager.getDefaultSharedPreferences(context)
			.getString(soundQuality.getKey(), defaultQuality));
	}

	void refreshPromoStatus(boolean showMessage)
	{
		// Switches the promo area to its unlocked state. The code entry is removed, the buy entry
		// is removed in the full version, and a progress entry titled Unlocked is shown with its
		// spinner hidden.
		removePromoCode();

		AppSettings license = AppSettings.getInstance();
		if (license.isFullVersion())
		{
			removeBuyFullVersion();
		}

		String promoCodeProgressKey = getString(R.string.key_pref_promo_code_progress);
		ProgressPreference promoStatus = (ProgressPreference)findPreference(promoCodeProgressKey);
		if (promoStatus == null)
		{
			// No progress entry exists yet, so it is inflated from XML and then looked up again.
			showPromoProgress(getText(R.string.Unlocked));
			promoStatus = (ProgressPreference)findPreference(promoCodeProgressKey);
		}
		else
		{
			promoStatus.setTitle(getText(R.string.Unlocked));
		}

		promoStatus.setProgressVisible(false);

		Activity activity = getActivity();
		// getActivity is null once the fragment is detached, so the summary and toast are skipped
		// then.
		if (activity != null)
		{
			promoStatus.setSummary(license.getPromoCode());
			if (showMessage)
			{
				Toast.makeText(activity, getString(R.string.The_promo_code_has_been_successfully_redeemed____,
					license.getPromoCode()), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setupAudioFormat(Activity activity)
	{
		ListPreference audioFormat = (ListPreference)findPreferenceByTextRes(R.string.key_pref_audio_file_format);

		if (audioFormat == null)
		{
			// A missing format preference stops onCreate with an exception instead of failing
			// later.
			throw new RuntimeException("Audio format prefrence not found");
		}
		Preference.OnPreferenceChangeListener changeListener = new AudioFormatChangeListener(this, activity);
		audioFormat.setOnPreferenceChangeListener(changeListener);

		// Runs the listener once with the stored format, falling back to "aac", so the summary is
		// set before any user change.
		changeListener.onPreferenceChange(audioFormat, getPreferenceManager().getSharedPreferences().getString(activity.getString(R.string.key_pref_audio_file_format), "aac"));
	}

	private void setupNotificationLed(Context context)
	{
		CharSequence notificationLedKey = getText(R.string.key_pref_notification_led);

		Preference notificationLed = findPreference(notificationLedKey);
		notificationLed.setOnPreferenceChangeListener(new NotificationLedListener(this));
	}

	/**
	 * Builds exactly three labels in the order high, medium, low. ListPreference pairs entries
	 * with its entry values by index, so this order must match those values.
	 */
	static void updateQualityEntries(Context context, ListPreference soundQuality,
	                                 RecorderFactory recorderFactory)
	{
		RecordingController recordingController = RecordingController.getInstance(context);

		CharSequence[] entries = new CharSequence[3];

		entries[0] = context.getString(R.string.high_f_mb_min,
			recordingController.getFileSizePerMinute(recorderFactory, AudioQualityLevel.HIGH));
		entries[1] = context.getString(R.string.medium_f_mb_min,
			recordingController.getFileSizePerMinute(recorderFactory, AudioQualityLevel.MEDIUM));
		entries[2] = context.getString(R.string.low_f_mb_min,
			recordingController.getFileSizePerMinute(recorderFactory, AudioQualityLevel.LOW));
		soundQuality.setEntries(entries);

		// getEntry maps the current value onto the new labels, so the summary follows the
		// relabelled choice.
		soundQuality.setSummary(soundQuality.getEntry());
	}

	private void removeBuyFullVersion()
	{
		PreferenceScreen root = getPreferenceScreen();
		Preference buyFullVersionNode = root.findPreference(getString(R.string.key_pref_buy_full_version));
		if (buyFullVersionNode != null)
			root.removePreference(buyFullVersionNode);
	}

	private void setupRecordingDestination(Context context)
	{
		ListPreference storage = (ListPreference)findPreference(context.getString(R.string.key_pref_recording_destination));
		// With more than one storage, the two entry values are the device root at index 0 and the
		// memory card root at index 1. On a single storage the preference is removed from the
		// general category.
		if (Environment.isMultiStorage())
		{
			storage.setOnPreferenceClickListener(new RecordingStorageClickListener(this));

			String[] storageRoots = new String[]{
				Environment.getDeviceStorage().getPath(), Environment.getMemoryCardStorage().getPath()
			};

			storage.setEntryValues(storageRoots);

			String currentStoragePath = Environment.getRecordingVolume(context).getPath();
			storage.setValue(currentStoragePath);
			// For example, when the recording volume path equals the device root the summary reads
			// Device memory; any other path reads Memory card.
			storage.setSummary(currentStoragePath.toString().equals(storageRoots[0]) ? R.string.Device_memory : R.string.Memory_card);

			storage.setOnPreferenceChangeListener(new RecordingStorageChangeListener(this, storageRoots));
		}
		else
		{
			PreferenceCategory preferenceCategory = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.key_pref_category_general));
			preferenceCategory.removePreference(storage);
		}
	}

	/**
	 * Does nothing if the progress entry is not present.
	 */
	void removePromoProgress()
	{
		PreferenceScreen root = getPreferenceScreen();
		Preference progressNode = root.findPreference(getString(R.string.key_pref_promo_code_progress));
		if (progressNode != null)
			root.removePreference(progressNode);
	}

	void addPromoCodePreference(Activity activity)
	{
		String promoCode = getString(R.string.key_pref_promo_code);
		// The entry is inflated and given its click listener only when it is absent, so repeated
		// calls keep a single node.
		if (findPreference(promoCode) == null)
		{
			addPreferencesFromResource(R.xml.pref_promo_code);
			findPreference(promoCode).setOnPreferenceClickListener(promoClickListener);
		}
	}

	void showPromoProgress(CharSequence message)
	{
		String progressKey = getString(R.string.key_pref_promo_code_progress);
		Preference progressPreference = findPreference(progressKey);
		if (progressPreference == null)
		{
			addPreferencesFromResource(R.xml.pref_promo_code_progress);
			progressPreference = findPreference(progressKey);
		}

		// A null message leaves the title from the XML resource unchanged.
		if (message != null)
		{
			progressPreference.setTitle(message);
		}
	}

	void removePromoCode()
	{
		PreferenceScreen root = getPreferenceScreen();
		Preference promoNode = root.findPreference(getString(R.string.key_pref_promo_code));
		if (promoNode != null) root.removePreference(promoNode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Activity activity = DbUtils.getValue(getActivity());

		AppSettings.getInstance();

		addPreferencesFromResource(R.xml.pref_general);

		setupAudioFormat(activity);

		// Sound quality must exist; it is stored in the field before setupSoundQuality so later
		// format changes can refresh it.
		ListPreference soundQuality = (ListPreference)findPreferenceByTextRes(R.string.key_pref_sound_quality);
		if (soundQuality == null)
		{
			throw new RuntimeException("Sound quality preference not found");
		}
		soundQualityPreference = soundQuality;
		setupSoundQuality(activity, soundQuality);

		setupRecordingDestination(activity);
		bindSyncPreference(activity);
		setupNotificationLed(activity);
		addPromoCodePreference(activity);
		// Runs last, after the quality entries have been filled, so the applied value finds its
		// labels.
		applySavedSoundQuality(soundQuality);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Clears the list background and pads the view on all sides by
		// fragment_preference_padding.
		view.findViewById(android.R.id.list).setBackgroundResource(0);
		int padding = (int)getResources().getDimension(R.dimen.fragment_preference_padding);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		SyncSettings settings = SyncSettings.getInstance(getActivity());

		String account = settings.getAccountName();
		// The account name is shown only when it is present and sync is enabled; otherwise the
		// summary is cleared.
		if ((account != null) && settings.isSyncEnabled())
			syncPreference.setSummary(account);
		else
			syncPreference.setSummary(null);
	}
}
