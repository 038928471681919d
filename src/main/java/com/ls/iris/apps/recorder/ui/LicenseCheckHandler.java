/*
 * Receives the outcome of the license activation that SettingsActivity starts with a promo code.
 * On an error it hides the progress entry, restores the promo code entry and shows a long toast.
 * When promo features load it refreshes the fragment's status with a confirmation message. Every
 * fragment change is guarded by isAdded because the callback may arrive after the fragment has
 * left the screen.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.widget.Toast;

import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.LicenseCheckListener;
import com.ls.iris.apps.recorder.utils.LicenseError;
import com.ls.iris.common.util.DbUtils;

import java.util.List;

class LicenseCheckHandler implements LicenseCheckListener
{
	final SettingsActivity activity;
	final GeneralPreferenceFragment fragment;
	final Context context;

	LicenseCheckHandler(SettingsActivity activity, GeneralPreferenceFragment fragment, Context context)
	{
		this.activity = activity;
		this.fragment = fragment;
		this.context = context;
	}

	@Override
	public void onLicenseError(String licenseKey, LicenseError error)
	{
		if (fragment.isAdded())
		{
			fragment.removePromoProgress();
			fragment.addPromoCodePreference(activity);
		}

		CharSequence message = AppSettings.describeError(activity, DbUtils.getErrorMessage(error));
		// The application context is used for the toast, so it still shows when the fragment is
		// detached.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPromoFeaturesLoaded(String licenseKey, List<PromoFeature> promoFeatures)
	{
		if (fragment.isAdded())
			fragment.refreshPromoStatus(true);
	}
}
