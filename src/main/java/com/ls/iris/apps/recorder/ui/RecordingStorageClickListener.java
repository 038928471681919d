/*
 * Blocks storage changes in the free version. It closes the list dialog opened for the click,
 * shows a message offering the full version, and logs the upgrade prompt. It returns true in both
 * versions.
 */
package com.ls.iris.apps.recorder.ui;

import android.preference.ListPreference;
import android.preference.Preference;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.DialogUtils;

class RecordingStorageClickListener implements Preference.OnPreferenceClickListener
{
	final GeneralPreferenceFragment fragment;

	RecordingStorageClickListener(GeneralPreferenceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (!AppSettings.getInstance().isFullVersion())
		{
			ListPreference listPreference = (ListPreference)preference;
			listPreference.getDialog().dismiss();
			DialogUtils.showMessageDialog(listPreference.getContext(), R.string.full_version_required,
				R.string.Changing_recording_storage_is_available_in_full_version_only_Would_you_like_to_buy_full_version_);

			ActionLogger.logUpgradePromptForStorage();
		}

		return true;
	}
}
