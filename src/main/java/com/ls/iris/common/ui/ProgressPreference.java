/*
 * Shows or hides a spinner on a settings row. onCreateView adds the spinner to the layout's widget
 * frame for each created view, and onBindView shows or hides that frame from inProgress each time
 * the row is bound. setInProgress calls notifyChanged only on a real change, which makes the list
 * bind the row again.
 */
package com.ls.iris.common.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * A preference row with a small spinner in its widget area, shown while in progress (the initial
 * state).
 */
public class ProgressPreference extends Preference {

    private boolean inProgress = true;

    public ProgressPreference(Context context) {
        super(context);
    }

    public ProgressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInProgress(boolean inProgress) {
        if (this.inProgress != inProgress) {
            this.inProgress = inProgress;
            notifyChanged();
        }
    }

    public void setProgressVisible(boolean visible) {
        setInProgress(visible);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // A layout without a widget frame gets no spinner, and onBindView then skips it as
            // well.
            widgetFrame.addView(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // GONE rather than INVISIBLE lets the row's text take the freed space.
            widgetFrame.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
    }
}
