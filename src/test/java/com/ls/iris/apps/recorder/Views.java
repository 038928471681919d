package com.ls.iris.apps.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * What tests do with screens as a user would: find a dialog's text field, tap a settings row,
 * wait for the work that runs on other threads.
 */
public final class Views {

    private Views() {
    }

    public static EditText editTextIn(View view) {
        return viewIn(view, EditText.class);
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T viewIn(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = viewIn(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The alert dialog of the screen's dialog fragment, shown under the tag "dialog". */
    public static AlertDialog dialogFragment(Activity activity) {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Measures and lays out the view at 480x800, as a phone's screen does. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Taps the preference's row in the screen's list. */
    public static void tap(PreferenceFragment fragment, Preference row) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == row) {
                list.performItemClick(list, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("No row " + row);
    }

    /** Waits up to ten seconds for the condition, running the main thread's work meanwhile. */
    public static void await(Callable<Boolean> condition, Runnable meanwhile) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            meanwhile.run();
            Thread.sleep(20);
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, ShadowLooper::idleMainLooper);
    }

    /** Lets work on worker threads, such as a token check, and the main thread's work finish. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
