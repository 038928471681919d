/*
 * Applies a recording storage choice. The selected root path is resolved to a storage volume and
 * stored through Environment, then the list value and summary are updated and the backup service
 * is notified. A null value or missing activity changes nothing.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;

class RecordingStorageChangeListener implements Preference.OnPreferenceChangeListener
{
	final String[] storageRoots;

	final GeneralPreferenceFragment fragment;

	RecordingStorageChangeListener(GeneralPreferenceFragment fragment, String[] storageRoots)
	{
		this.fragment = fragment;
		this.storageRoots = storageRoots;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		Activity activity = fragment.getActivity();
		if ((newValue != null) && (activity != null))
		{
			String path = (String)newValue;
			StorageVolume volume = Environment.findVolume(path);
			if (volume == null)
			{
				// Only the two roots set by the fragment are expected, so a path with no matching
				// volume is treated as a hard failure.
				throw new RuntimeException("No storage volume for path: " + newValue);
			}

			Environment.setRecordingVolume(activity, volume);

			((ListPreference)preference).setValue(volume.getPath());

			// The summary is chosen by comparing against index 0, the device root, just as in the
			// fragment's setup.
			preference.setSummary(path.equals(storageRoots[0]) ? R.string.Device_memory : R.string.Memory_card);

			BackupManager backupManager = new BackupManager(activity);
			backupManager.dataChanged();
		}

		// The value has already been stored above, so the default update is skipped.
		return false;
	}
}
