/*
 * Starts a promo code check when the promo entry is clicked. Without a network it shows an
 * "Internet connection is required" toast. Otherwise it swaps the code entry for a progress entry
 * titled "Contacting server" and hands a PromoCheckCallback to AppSettings for the result.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.preference.Preference;
import android.widget.Toast;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.common.util.NetworkUtils;

class PromoCodeClickListener implements Preference.OnPreferenceClickListener
{
	final GeneralPreferenceFragment fragment;

	PromoCodeClickListener(GeneralPreferenceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		boolean canceled = true;

		Activity activity = fragment.getActivity();
		if (activity == null)
		{
			// Returning false when the fragment has no activity lets normal click handling
			// continue; every other path returns true.
			canceled = false;
		}
		else
		{
			if (!NetworkUtils.isConnected(activity))
			{
				// Reuse one toast and do not show it again while it is still on screen.
				if (fragment.promoToast == null)
					fragment.promoToast = Toast.makeText(activity, R.string.Internet_connection_is_required, Toast.LENGTH_LONG);
				// The toast is shown only when it has no view or its view is not attached to a
				// window, which keeps it from stacking.
				if (fragment.promoToast.getView() == null || fragment.promoToast.getView().getWindowToken() == null)
					fragment.promoToast.show();
			}
			else
			{
				fragment.removePromoCode();
				fragment.showPromoProgress(fragment.getText(R.string.Contacting_server_));

				AppSettings.getInstance().checkPromoCode(new PromoCheckCallback(this, activity));
			}
		}
		return canceled;
	}
}
