/*
 * Hosts the categories fragment. Back first leaves the fragment's edit mode before leaving the
 * screen. An insert intent opens with the soft keyboard shown, and the Up arrow navigates to the
 * declared parent.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ls.iris.apps.recorder.R;

public final class CategoriesActivity extends BaseActivity {

    @Override
    public void onBackPressed() {

        // In edit mode, the first Back press only leaves edit mode and a second press exits. A
        // missing fragment gets normal Back handling.
        CategoriesFragment cf = (CategoriesFragment)getFragmentManager().findFragmentById(R.id.activity_categories_fragment_categories);
        if (cf == null || !cf.isEditMode())
            super.onBackPressed();
        else
            cf.setEditMode(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_categories);

        // When started with ACTION_INSERT, the window asks for the soft keyboard to be visible
        // from the start.
        if (Intent.ACTION_INSERT.equals(getIntent().getAction()))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
