/*
 * Gates the sound quality dialog behind the full version and logs every click. In the free version
 * it closes the list dialog, shows an upgrade message, logs the prompt and returns true. In the
 * full version it returns false, so the normal list dialog proceeds.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.DialogUtils;

final class SoundQualityClickListener implements Preference.OnPreferenceClickListener
{
	final ListPreference preference;

	final Context context;

	SoundQualityClickListener(ListPreference soundQuality, Context context)
	{
		this.preference = soundQuality;
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference soundQuality)
	{
		boolean canceled = false;

		ActionLogger.logClick("Sound quality");
		if (!AppSettings.getInstance().isFullVersion())
		{
			preference.getDialog().dismiss();

			canceled = true;

			DialogUtils.showMessageDialog(context,
				R.string.full_version_required,
				R.string.change_audio_quality_feature_is_available_in_full_version_would_you_like_to_buy_full_version_);

			ActionLogger.logUpgradePrompt();
		}

		return canceled;
	}
}
