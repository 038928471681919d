/*
 * Logs each notification LED toggle as a "Device LED" event with an "enabled" parameter of true or
 * false. It always accepts the change.
 */
package com.ls.iris.apps.recorder.ui;

import android.preference.Preference;

import com.ls.iris.apps.recorder.utils.ActionLogger;

import java.util.HashMap;
import java.util.Map;

class NotificationLedListener implements Preference.OnPreferenceChangeListener
{
	final GeneralPreferenceFragment fragment;

	NotificationLedListener(GeneralPreferenceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		Map<String, String> params = new HashMap<String, String>();
		// The cast assumes a boolean preference; any other value type throws ClassCastException.
		params.put("enabled", ((Boolean)newValue).toString());
		ActionLogger.logEvent("Device LED", params);

		return true;
	}
}
