/*
 * Handles the result of the promo code check started by PromoCodeClickListener. On completion, and
 * on an empty feature list, it hides the progress entry and restores the code entry when the
 * fragment is still added. The empty-list case also shows PromoDialog. A non-empty list marks the
 * promo as unlocked with a message.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;

import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.ui.dialog.PromoDialog;
import com.ls.iris.apps.recorder.utils.PromoStatusListener;
import com.ls.iris.common.util.Logger;

import java.util.List;

class PromoCheckCallback implements PromoStatusListener
{
	final PromoCodeClickListener outer;
	final Activity activity;

	PromoCheckCallback(PromoCodeClickListener outer, Activity activity)
	{
		this.outer = outer;
		this.activity = activity;
	}

	@Override
	public void onCheckComplete()
	{
		if (outer.fragment.isAdded())
		{
			outer.fragment.removePromoProgress();
			outer.fragment.addPromoCodePreference(activity);
		}
	}

	@Override
	public void onFeaturesLocked(List<PromoFeature> features)
	{
		if (features.size() == 0)
		{
			for (PromoFeature feature : features)
				Logger.info("SettingsActivity", "Feature: " + feature.name());

			if (outer.fragment.isAdded())
			{
				outer.fragment.removePromoProgress();
				outer.fragment.addPromoCodePreference(activity);
			}
			// The dialog uses the stored activity's fragment manager, whether or not the fragment
			// is still added.
			PromoDialog.newInstance().showDialog(activity.getFragmentManager(), "dialog");
		}
		else
		{
			outer.fragment.refreshPromoStatus(true);
		}
	}
}
