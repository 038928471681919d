/*
 * Reacts to a newly chosen audio file format. The value is normalized and looked up among the list
 * preference's values; if it is found, the matching entry becomes the summary and the backup
 * service is told that data changed. The sound-quality entries are then rebuilt for that format,
 * because per-minute file sizes depend on it.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ls.iris.common.util.DbUtils;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

class AudioFormatChangeListener implements Preference.OnPreferenceChangeListener
{
	final Activity activity;
	final GeneralPreferenceFragment fragment;

	AudioFormatChangeListener(GeneralPreferenceFragment fragment, Activity activity)
	{
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String format = DbUtils.normalize(newValue.toString());

		ListPreference audioFormat = (ListPreference)preference;

		// The index is -1 when the normalized value is not one of the entry values. In that case
		// nothing is updated, yet the change is still accepted.
		int index = audioFormat.findIndexOfValue(format);

		if (index >= 0)
		{
			preference.setSummary(audioFormat.getEntries()[index]);

			BackupManager backupManager = new BackupManager(preference.getContext());
			backupManager.dataChanged();

			// File sizes per quality level depend on the chosen format.
			ListPreference soundQuality = fragment.soundQualityPreference;
			// The field is null while the fragment's onCreate is still running setupAudioFormat,
			// so the quality refresh is skipped on that first call.
			if (soundQuality != null)
			{
				RecorderFactory recorderFactory = RecorderFactory.forName(format);
				GeneralPreferenceFragment.updateQualityEntries(activity, soundQuality, recorderFactory);
			}
		}

		return true;
	}
}
