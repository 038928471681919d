/*
 * Opens SyncPreferencesActivity from the fragment's current activity when the sync row is clicked.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the Drive sync settings from the general settings' sync row.
 */
class SyncClickListener implements Preference.OnPreferenceClickListener
{
	final GeneralPreferenceFragment fragment;

	SyncClickListener(GeneralPreferenceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Activity activity = fragment.getActivity();
		// A detached fragment has no activity, and the click then opens nothing.
		if (activity != null)
		{
			activity.startActivity(new Intent(activity, SyncPreferencesActivity.class));
		}
		// Returning true marks the click as handled either way.
		return true;
	}
}
