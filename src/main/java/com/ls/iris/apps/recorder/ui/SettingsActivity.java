/*
 * Hosts the single-pane settings screen and allows only GeneralPreferenceFragment inside it. The
 * class of the launching activity travels as an extra and is saved across recreation so that Up
 * returns to it. A promo code entered in a dialog arrives through onResult, which starts license
 * activation with a LicenseCheckHandler. An analytics session stays open from onStart to onStop.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.ui.dialog.StringPairCallback;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;

public final class SettingsActivity extends PreferenceActivity implements StringPairCallback
{
	/**
	 * The same key names both the intent extra and the saved-state entry.
	 */
	private final static String EXTRA_PARENT_ACTIVITY = "SettingsActivity.extras.PARENT";

	public static void start(Activity activity)
	{
		Intent intent = new Intent(activity, SettingsActivity.class);
		// A Class object is Serializable, so it can be passed directly as the extra.
		intent.putExtra(EXTRA_PARENT_ACTIVITY, activity.getClass());
		activity.startActivity(intent);
	}

	public static void startForResult(Activity activity, int requestCode)
	{
		Intent intent = new Intent(activity, SettingsActivity.class);
		intent.putExtra(EXTRA_PARENT_ACTIVITY, activity.getClass());
		activity.startActivityForResult(intent, requestCode);
	}

	private AppSettings licenseManager;

	private Class<? extends Activity> parentActivity;

	@Override
	public void onResult(String tag, String result)
	{
		// The tag must match the one the fragment was added under; otherwise this throws.
		GeneralPreferenceFragment fragment = (GeneralPreferenceFragment)getFragmentManager().
			findFragmentByTag("SettingsActivity.fragments.GeneralPreferenceFragment");
		if (fragment == null)
		{
			throw new RuntimeException("GeneralPreferenceFragment not found");
		}

		fragment.removePromoCode();
		// A null message keeps the progress entry's title from its XML resource.
		fragment.showPromoProgress(null);

		Context applicationContext = getApplicationContext();
		if (applicationContext != null)
			licenseManager.activate(result, new LicenseCheckHandler(this, fragment, applicationContext));
	}

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Rejects every fragment name except GeneralPreferenceFragment.
		return fragmentName.equals(GeneralPreferenceFragment.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The orientation is requested before super.onCreate.
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_settings_single_pane);

		// Saved state wins over the intent, so the parent survives recreation.
		if (savedInstanceState != null)
		{
			parentActivity = (Class<? extends Activity>)savedInstanceState.getSerializable(EXTRA_PARENT_ACTIVITY);
		}
		else
		{
			parentActivity = (Class<? extends Activity>)getIntent().getSerializableExtra(EXTRA_PARENT_ACTIVITY);
		}

		licenseManager = AppSettings.getInstance(this);
	}

	@Override
	public boolean onIsMultiPane()
	{
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Without a recorded parent, Up falls back to the parent declared for this
				// activity.
				if (parentActivity != null)
				{
					NavUtils.navigateUpTo(this, new Intent(this, parentActivity));
				}
				else
				{
					NavUtils.navigateUpFromSameTask(this);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putSerializable(EXTRA_PARENT_ACTIVITY, parentActivity);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Every screen start opens an analytics session and logs this class's simple name; onStop
		// ends the session.
		ActionLogger.startSession(this);
		ActionLogger.logScreen(this.getClass().getSimpleName());
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		ActionLogger.endSession(this);
	}
}
