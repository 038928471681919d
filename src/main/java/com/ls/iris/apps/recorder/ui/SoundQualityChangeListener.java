package com.ls.iris.apps.recorder.ui;

import android.app.backup.BackupManager;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the chosen quality, with its size per minute, as the summary, and marks the settings as
 * changed for Android backup. A value not in the list changes nothing but is still accepted.
 */
class SoundQualityChangeListener implements Preference.OnPreferenceChangeListener
{
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		ListPreference soundQuality = (ListPreference)preference;
		int index = soundQuality.findIndexOfValue(newValue.toString());
		if (index >= 0)
		{
			soundQuality.setSummary(soundQuality.getEntries()[index]);
			new BackupManager(preference.getContext()).dataChanged();
		}
		return true;
	}
}
