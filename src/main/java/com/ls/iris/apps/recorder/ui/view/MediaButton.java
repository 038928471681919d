/*
 * A record, pause and resume button built as a ViewGroup that stacks an icon, two state labels and
 * two time views, and switches which of them are visible according to a three-value MediaState.
 * Construction reads styled attributes, adds the five children in a fixed order and applies
 * INITIAL. After that, setState drives updateState, which swaps the labels and starts or clears a
 * blink on the elapsed-time view. Layout centers every child across the full width, with vertical
 * positions tied to the icon and the large state label. Clicks are taken from the icon only and
 * reported again with this view as the source.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;

public class MediaButton extends ViewGroup {
    private ImageView icon;
    private TextView stateNameSmall;
    private TextView stateName;
    private JbTimeView timeView;
    private JbTimeView timeLeftView;
    /**
     * Current mode. It is first set to INITIAL in applyAttributes and afterwards changes only
     * through setState.
     */
    private MediaState state;
    /**
     * Label texts come from XML attributes and fall back to fixed English words when an attribute
     * is absent.
     */
    private String recordText;
    private String pauseText;
    private String resumeText;
    private Drawable iconDrawable;
    /**
     * Listener given to setOnClickListener. It is read at click time, so a replacement takes
     * effect on the next tap.
     */
    View.OnClickListener clickListener;

    public MediaButton(Context context) {
        super(context);
        applyAttributes(null, 0);
    }

    public MediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    public MediaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors end in applyAttributes, so every child exists before any public
        // method can run. defStyle is passed on as the default style attribute.
        applyAttributes(attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void applyAttributes(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.MediaButton, defStyle, 0);

        // Index 0 is the icon. Without it, the stock record drawable is used.
        this.iconDrawable = typedArray.getDrawable(0);
        if(iconDrawable == null) {
            iconDrawable = getResources().getDrawable(R.drawable.rec_start_btn_record);
        }

        // The indices are positions in R.styleable.MediaButton. Pause text is read from 3 and resume
        // text from 2.
        recordText = typedArray.getString(1);
        pauseText = typedArray.getString(3);
        resumeText = typedArray.getString(2);

        // The array is recycled once all values are read. The null checks below work on the
        // strings already copied out, not on the array.
        typedArray.recycle();

        if (recordText == null) {
            recordText = "RECORD";
        }
        if (pauseText == null) {
            pauseText = "PAUSE";
        }
        if (resumeText == null) {
            resumeText = "RESUME";
        }

        // Add order fixes drawing order: later children draw over earlier ones, so the time views
        // sit on top of the icon. updateState below needs all of them to exist.
        addIconView();
        addStateViews();
        addTimeView();
        addTimeLeftView();

        // Assigned directly and followed by an explicit updateState, so the initial label and
        // visibilities are applied once.
        state = MediaState.INITIAL;
        updateState();
    }

    private void updateState() {
        switch (state) {
            case INITIAL: {
                stateName.setText(recordText);
                // INITIAL shows only the large record label; both time views and the small label
                // are hidden.
                stateNameSmall.setVisibility(INVISIBLE);
                timeView.setVisibility(INVISIBLE);
                timeLeftView.setVisibility(INVISIBLE);
                stateName.setVisibility(VISIBLE);
                // Drops the blink attached in PAUSED, so the elapsed time stops flashing.
                timeView.setAnimation(null);
                break;
            }
            case RUNNING: {
                stateNameSmall.setText(pauseText);
                stateNameSmall.setVisibility(VISIBLE);
                timeView.setVisibility(VISIBLE);
                timeLeftView.setVisibility(VISIBLE);
                stateName.setVisibility(INVISIBLE);
                // As in INITIAL, leaving PAUSED must clear the blink, or the running clock would
                // keep flashing.
                timeView.setAnimation(null);
                break;
            }
            case PAUSED: {
                stateNameSmall.setText(resumeText);
                stateNameSmall.setVisibility(VISIBLE);
                timeView.setVisibility(VISIBLE);
                timeLeftView.setVisibility(VISIBLE);
                stateName.setVisibility(INVISIBLE);
                Animation animation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.amimation_blink);
                // RoundingInterpolator rounds progress to 0 or 1, so the blink jumps between its
                // two values instead of fading. The animation is restarted each time PAUSED is
                // entered.
                animation.setInterpolator(new RoundingInterpolator());
                timeView.startAnimation(animation);
                break;
            }
            default: {
                throw new IllegalStateException("Unknown state " + state.name());
            }
        }
        invalidate();
    }

    private void addTimeView() {
        // Inflated with no parent, so the returned root is the JbTimeView itself and can be cast.
        // addView then attaches it with default params.
        this.timeView = (JbTimeView) inflate(getContext(), R.layout.view_media_button_time, null);
        addView(timeView);
    }

    private void addTimeLeftView() {
        this.timeLeftView =
                (JbTimeView) inflate(getContext(), R.layout.view_media_button_time_left, null);
        addView(timeLeftView);
    }

    protected void addStateViews() {
        stateNameSmall =
                (TextView) inflate(getContext(),
                        R.layout.view_media_button_statename_smaller, null);
        stateName =
                (TextView) inflate(getContext(), R.layout.view_media_button_statename, null);

        // The asset typeface is skipped in the layout editor preview, where isInEditMode is true,
        // and the labels keep their default font there.
        if (!isInEditMode()) {
            Typeface typeface =
                    Typeface.createFromAsset(getResources().getAssets(),
                            "RobotoCondensed-Regular.ttf");
            stateNameSmall.setTypeface(typeface);
            stateName.setTypeface(typeface);
        }

        addView(stateNameSmall);
        addView(stateName);
    }

    protected void addIconView() {
        this.icon = new ImageView(getContext());
        // Made clickable so it receives taps. setOnClickListener routes those taps to the outer
        // listener.
        icon.setClickable(true);
        icon.setImageDrawable(iconDrawable);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }

    public MediaState getState() {
        return state;
    }

    /**
     * Reads back the elapsed time held by the time view; no copy is kept in this class.
     */
    public long getTime() {
        return timeView.getTime();
    }

    public long getTimeLeft() {
        return timeLeftView.getTime();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // icon
        int childWidth = icon.getMeasuredWidth();
        int childHeight = icon.getMeasuredHeight();
        // The icon is centered in the view. With l=0, r=200, t=0, b=200 and a 100x100 icon,
        // childLeft and childTop are both 50.
        int childTop = (b - t - childHeight) / 2;
        int childLeft = (r - l - childWidth) / 2;
        // Read early because the time-left view is pushed below center by this height at the end.
        int stateNameHeight = stateName.getMeasuredHeight();
        icon.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // small state name
        childWidth = stateNameSmall.getMeasuredWidth();
        childHeight = stateNameSmall.getMeasuredHeight();
        childLeft = (getWidth() - childWidth) / 2;
        // childTop still holds the icon's top, so the small label starts one label-height below
        // it. With the numbers above and a 20 px label, it spans 70 to 90.
        childTop += childHeight;
        stateNameSmall.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // state name
        childWidth = stateName.getMeasuredWidth();
        childHeight = stateName.getMeasuredHeight();
        childLeft = (getWidth() - childWidth) / 2;
        // The large label and the elapsed-time view are both centered on the view and overlap.
        // updateState keeps only one of them visible.
        childTop = (getHeight() - childHeight) / 2;
        stateName.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // time view
        childWidth = timeView.getMeasuredWidth();
        childHeight = timeView.getMeasuredHeight();
        childLeft = (getWidth() - childWidth) / 2;
        childTop = (getHeight() - childHeight) / 2;
        timeView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // time left view
        childWidth = timeLeftView.getMeasuredWidth();
        childHeight = timeLeftView.getMeasuredHeight();
        childLeft = (getWidth() - childWidth) / 2;
        // Time-left is centered, then pushed down by the large label's height. A 200 px view, a 30
        // px child and a 40 px label give (200-30)/2 + 40 = 125.
        childTop = (int) ((getHeight() - childHeight) / 2 + 1f * stateNameHeight);
        timeLeftView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken as they are, whatever the mode, so the button fills what the parent
        // offers. Children are measured with the same specs.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Set the time left shown by the button
     * @param duration time left to show
     */
    public void setDuration(int duration) {
        // The int is widened to long and stored the same way as in setTimeLeft.
        setTimeLeft(duration);
    }

    /**
     * Set the suffix of the view which shows time left
     * @param suffix duration suffix
     */
    public void setDurationSuffix(String suffix) {
        timeLeftView.setSuffix(suffix);
        // Requests a new layout so the time-left view is measured and centered again, in case the
        // suffix changes its width.
        requestLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwarded to the icon because the icon, not this group, carries the click listener; a
        // disabled icon fires no clicks.
        icon.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
        // super is not called. The listener goes only on the icon, and the wrapper reports this
        // MediaButton as the clicked view instead of the icon.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(MediaButton.this);
                }
            }
        });

    }

    public void setState(MediaState state) {
        // Repeating the current state does nothing, so a repeated PAUSED does not restart the
        // blink.
        if (this.state == state) {
            return;
        }

        this.state = state;
        updateState();
    }

    public void setTime(long time) {
        timeView.setTime(time);
    }

    public void setTimeLeft(long timeLeft) {
        timeLeftView.setTime(timeLeft);
    }

    public void setTimeLeftAsHourMinute(long timeLeft) {
        // Negative values are ignored entirely, leaving both mode and time unchanged. HOUR_MINUTE
        // stays set for later setTimeLeft calls, since nothing here switches it back.
        if (timeLeft >= 0) {
            timeLeftView.setMode(TimeFormat.HOUR_MINUTE);
            timeLeftView.setTime(timeLeft);
        }
    }
}
