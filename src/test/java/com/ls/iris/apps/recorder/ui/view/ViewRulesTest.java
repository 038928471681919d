/*
 * Checks two custom views in isolation. The time view must grow its measured width when a suffix
 * is set, even under an unlimited measure spec, and a mode change must ask for a new layout. The
 * new-item view must report empty text when submitted with no hint, and show its text instead of
 * its edit field once disabled.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTimeViewMeasuresItsSuffixAndItsNewModeAlsoWithoutALimit() {
        // As the media button's time view: no suffix attribute, not yet added to a parent
        JbTimeView view = (JbTimeView) View.inflate(app, R.layout.view_media_button_time, null);
        // An UNSPECIFIED spec sets no limit, so the width measured is the view's own wanted width.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = view.getMeasuredWidth();
        assertTrue(width > 0);

        view.setSuffix("left");
        view.measure(unspecified, unspecified);
        // Adding a suffix must make the measured width larger than the same view without one.
        assertTrue(view.getMeasuredWidth() > width);

        // Laying the view out clears the pending layout request, so the next check shows that
        // setMode alone asked for a new one.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setMode(TimeFormat.HOUR_MINUTE);
        assertTrue(view.isLayoutRequested());
    }

    @Test
    public void aNewItemViewWithoutHintSubmitsEmptyTextAndShowsItsTextWhenDisabled() {
        NewItemView view = new NewItemView(app);
        List<String> done = new ArrayList<String>();
        view.setOnDoneClickedListener((item, text) -> done.add(text));
        view.performClick();
        // The click opens editing and submit reports the text. With no hint and nothing typed, the
        // listener gets the empty string.
        view.submit();
        assertEquals("", done.get(0));

        view.performClick();
        // The view is disabled while it is still editing, and it must switch back to showing the
        // text view.
        view.setEnabled(false);
        assertEquals(View.VISIBLE, ((TextView) view.findViewById(R.id.view_new_item_text)).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.view_new_item_text_edit).getVisibility());
    }
}
