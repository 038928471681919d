package com.ls.iris.apps.recorder.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ls.iris.apps.recorder.R;

/**
 * Shown by the sync settings when the device has no Google account to sync with.
 */
public final class NoAccountsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_accounts, container, false);
    }
}
