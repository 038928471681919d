/*
 * Custom view that draws a duration in seconds as two value-and-label pairs plus an optional
 * suffix: hours and minutes, or minutes and seconds, depending on the TimeFormat mode. initView
 * reads sizes, labels, mode and the initial time from styled attributes. updateTime turns the
 * seconds into padded strings and requests layout only when a string's length changes. onMeasure
 * fills the shared bounds rects, onLayout chains placeLabel and placeSegment left to right to fill
 * the position points, and onDraw paints from those points, so a new width is only drawn correctly
 * after measure and layout have run. Time and mode survive instance saving through SavedState.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.util.Logger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class JbTimeView extends View {
    private static final String LOG_TAG = Logger.tagOf(JbTimeView.class);
    /**
     * Shown duration in seconds, set by the initial attribute and by setTime; setMode reformats
     * from this value.
     */
    private long time;

    /**
     * gap is added after every value and label and before the suffix; textSize drives both value
     * paints and labelTextSize the label paint.
     */
    private float gap, textSize, labelTextSize;

    /**
     * Text origins for drawText, filled by onLayout and positionSuffix and read by onDraw;
     * onLayout only updates the four points that belong to the active mode.
     */
    private PointF hourPos, minutesPos, secondsPos, hourLabelPos, minuteLabelPos, secondLabelPos, suffixPos;
    /**
     * hours, minutes and seconds hold the digit strings produced by updateTime; the labels fall
     * back to h, m and s when no attribute supplies them.
     */
    private String hourLabel, minuteLabel, secondLabel, suffix, hours, minutes, seconds;
    /**
     * valuePaint draws the first number in bold, lightPaint the second, labelPaint the unit labels
     * and suffixPaint the suffix.
     */
    private Paint labelPaint, valuePaint, lightPaint, suffixPaint;
    private TimeFormat mode;
    /**
     * Extents measured in onMeasure and read in onLayout; suffixBounds is non-null only while a
     * suffix is set, which measureWidth tests to decide whether to add the suffix width.
     */
    private Rect hourBounds, minuteBounds, secondBounds, hourLabelBounds, minuteLabelBounds, secondLabelBounds, suffixBounds;


    public JbTimeView(Context context) {
        super(context);
        initView(null, 0);
    }

    public JbTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public JbTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    /**
     * Shared by all three constructors. Bounds and points are allocated and the digit strings set
     * before attributes are read, because updateTime needs the old strings to compare lengths
     * against. The result is 0 seconds in the attribute mode, with h, m and s labels unless the
     * attributes give others.
     */
    private void initView(AttributeSet attrs, int defStyle) {

        this.mode = TimeFormat.MINUTE_SECOND;

        final Resources res = getResources();

        // These starting strings are what the first updateTime compares against: 0 seconds in
        // MINUTE_SECOND gives 00 and 00, the same lengths.
        hours = "0";
        minutes = "00";
        seconds = "00";

        hourBounds = new Rect();
        minuteBounds = new Rect();
        secondBounds = new Rect();
        hourLabelBounds = new Rect();
        minuteLabelBounds = new Rect();
        secondLabelBounds = new Rect();
        hourPos = new PointF();
        minutesPos = new PointF();
        secondsPos = new PointF();
        hourLabelPos = new PointF();
        minuteLabelPos = new PointF();
        secondLabelPos = new PointF();
        suffixPos = new PointF();

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.JbTimeView, defStyle, 0);

        // attribute indices within the JbTimeView styleable
        textSize = a.getDimension(
                0,
                res.getDimension(R.dimen.default_jbtimeview_textsize));

        labelTextSize = a.getDimension(
                1,
                res.getDimension(R.dimen.default_jbtimeview_labelTextSiz));

        // The attribute integer indexes TimeFormat's declaration order, so 0 selects the first
        // constant.
        mode = TimeFormat.values()[a.getInt(
                12,
                0)];

        gap = a.getDimension(
                2,
                res.getDimension(R.dimen.default_jbtimeview_gap));

        // A suffix from attributes gets its bounds rect here; setSuffix keeps suffixBounds in step
        // with suffix later.
        suffix = a.getString(10);
        if (suffix != null)
            suffixBounds = new Rect();

        hourLabel = a.getString(6);
        minuteLabel = a.getString(7);
        secondLabel = a.getString(8);

        // Default suffix size is two thirds of textSize, so a 30px value text gives a 20px suffix.
        final float suffixTextSize = a.getDimension(9, textSize / 1.5f);

        // The initial time is read before recycle; passing false only formats the strings and
        // invalidates, since there is nothing laid out yet.
        time = a.getInteger(11, 0);
        updateTime(time, false);
        a.recycle();

        // Label fallbacks are plain string defaults and do not need the TypedArray, so they can
        // run after recycle.
        if (hourLabel == null)
            hourLabel = "h";
        if (minuteLabel == null)
            minuteLabel = "m";
        if (secondLabel == null)
            secondLabel = "s";

        // paints
        valuePaint = new Paint();
        valuePaint.setTextSize(textSize);
        valuePaint.setColor(Color.WHITE);
        // Outside edit mode typefaces are loaded from font files in the app assets; the layout
        // editor preview uses built-in system typefaces instead.
        if (!isInEditMode()) {
            final Typeface t = Typeface.createFromAsset(res.getAssets(), "Roboto-Bold.ttf");
            valuePaint.setTypeface(t);
        } else {
            valuePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        valuePaint.setAntiAlias(true);

        lightPaint = new Paint();
        lightPaint.setTextSize(textSize);
        lightPaint.setColor(Color.WHITE);
        lightPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            final Typeface t = Typeface.createFromAsset(res.getAssets(), "Roboto-Light.ttf");
            lightPaint.setTypeface(t);
        } else {
            lightPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        // The Paint copy takes lightPaint's color, anti-aliasing and typeface, then the size and,
        // outside edit mode, the typeface are overridden.
        suffixPaint = new Paint(lightPaint);
        suffixPaint.setTextSize(suffixTextSize);
        if (!isInEditMode()) {
            final Typeface t = Typeface.createFromAsset(res.getAssets(), "Roboto-Regular.ttf");
            suffixPaint.setTypeface(t);
        }

        labelPaint = new Paint(lightPaint);
        labelPaint.setTextSize(labelTextSize);
        if (!isInEditMode()) {
            final Typeface t = Typeface.createFromAsset(res.getAssets(), "Roboto-Regular.ttf");
            labelPaint.setTypeface(t);
        } else {
            labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

    }

    /**
     * Puts the baseline bounds.height() below the top offset and returns where the next element
     * starts, its width plus gap to the right; xOffset 10, width 40 and gap 4 return 54.
     */
    protected float placeSegment(int yOffset, float xOffset, float verticalOffset, Rect bounds, PointF pos) {
        pos.set(xOffset, bounds.height() + yOffset + verticalOffset);
        return xOffset + bounds.width() + gap;
    }

    /**
     * Height is the taller of the minute and second digit rects plus vertical padding; heights 30
     * and 28 with 8px padding top and bottom give 46.
     */
    protected int measureHeight(Rect onBounds, Rect offBounds) {
        return Math.round((float) Math.max(minuteBounds.height(), secondBounds.height()) +
                getPaddingTop() + getPaddingBottom()
        );

    }

    /**
     * Adds the four measured widths, three gaps between them and horizontal padding, then one more
     * gap and the suffix width when a suffix exists. Widths 40, 10, 38 and 10 with gap 4 and no
     * padding give 98 + 12 = 110, or 110 + 4 + 20 = 134 with a 20px suffix.
     */
    protected int measureWidth(Rect onBounds, Rect onDescBounds, Rect offBounds, Rect offDescBounds) {

        final float sum = onBounds.width() + onDescBounds.width() + offBounds.width() + offDescBounds.width();
        final float gap = (this.gap * 3);

        int width = Math.round(sum + getPaddingLeft() + getPaddingRight() + gap);
        if (suffixBounds != null)
            width += (this.gap + this.suffixBounds.width());
        return width;
    }

    /**
     * Puts the suffix baseline bottomOffset above the bottom edge, at the x returned by the last
     * label's placement; it reads getHeight, so it only gives a useful result after the view has
     * been sized.
     */
    protected void positionSuffix(int bottomOffset, float customWidth) {
        if (suffix != null) {
            suffixPos.set(customWidth, getHeight() - bottomOffset);
        }
    }

    /**
     * Formats the seconds into the current mode's two strings and compares their lengths with the
     * previous ones. Layout is requested only when requestLayout is true and a length changed,
     * while a redraw is always requested. In MINUTE_SECOND, going from 5999 s (99 and 59) to 6000
     * s (100 and 00) widens minutes from two characters to three, so the view lays out again.
     */
    protected void updateTime(final long time, boolean requestLayout) {

        boolean modifiedLen = true;
        String minutes, seconds;

        switch (mode) {
            case HOUR_MINUTE:
                // Hours are unpadded and unbounded and minutes are the remainder within the hour,
                // padded to two digits: 3725 s gives 1 and 02, and the seconds are dropped.
                long hour = TimeUnit.SECONDS.toHours(time);
                long minute = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(hour);

                final String h = String.format(Locale.US, "%d", hour);
                minutes = String.format(Locale.US, "%02d", minute);

                // The lengths are compared before the fields are replaced; seconds keeps its old
                // value in this mode.
                modifiedLen = !(h.length() == this.hours.length() && minutes.length() == this.minutes.length());

                this.hours = h;
                this.minutes = minutes;

                break;

            case MINUTE_SECOND:
                // Minutes are not capped at 59: 3725 s gives 62 and 05.
                long m = TimeUnit.SECONDS.toMinutes(time);
                long s = time - TimeUnit.MINUTES.toSeconds(m);

                minutes = String.format(Locale.US, "%02d", m);
                seconds = String.format(Locale.US, "%02d", s);

                modifiedLen = !(minutes.length() == this.minutes.length() && seconds.length() == this.seconds.length());

                this.minutes = minutes;
                this.seconds = seconds;

                break;

            // An unmatched mode keeps the old strings and skips layout but still invalidates
            // below.
            default:
                Logger.debug(LOG_TAG, "Unknown mode");
                modifiedLen = false;
                break;
        }

        // A change that keeps the lengths, such as 09 to 10 seconds, only redraws, because
        // measureDigits derives widths from character counts alone.
        if (modifiedLen && requestLayout)
            requestLayout();
        invalidate();
    }

    /**
     * Both labels are measured with labelPaint into the given rects, which onLayout reads when
     * placing labels.
     */
    protected void measureLabels(String l1, String l2, Rect firstBounds, Rect secondBounds) {
        labelPaint.getTextBounds(l1, 0, l1.length(), firstBounds);
        labelPaint.getTextBounds(l2, 0, l2.length(), secondBounds);
    }

    /**
     * Measures a single 0 with each value paint and multiplies the right edge by the string
     * length, so a width depends only on the digit count and not on which digits are shown. A 0
     * spanning left 2 to right 20, with three characters, gets right 60 and width 58.
     */
    protected void measureDigits(String v1, String l1, String v2, String l2, Rect bounds1, Rect bounds2) {

        final String zero = "0";

        valuePaint.getTextBounds(zero, 0, zero.length(), bounds1);
        lightPaint.getTextBounds(zero, 0, zero.length(), bounds2);

        bounds1.right *= v1.length();
        bounds2.right *= v2.length();
    }

    /**
     * Same rule as placeSegment: each label's baseline sits its own height below the top padding,
     * so a label shorter than the digits gets a smaller y and its top lines up roughly with the
     * digits' top instead of sharing their baseline.
     */
    protected float placeLabel(int yOffset, float xOffset, float verticalOffset, Rect bounds, PointF pos) {
        pos.set(xOffset, bounds.height() + yOffset + verticalOffset);
        return xOffset + bounds.width() + gap;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * The time in seconds
     */
    public long getTime() {
        return time;
    }

    /**
     * In both modes the first value uses the bold paint and the second the light paint, drawn at
     * the points from the last layout; the suffix is drawn last.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (mode) {
            case HOUR_MINUTE:
                canvas.drawText(hours, hourPos.x, hourPos.y, valuePaint);
                canvas.drawText(hourLabel, hourLabelPos.x, hourLabelPos.y, labelPaint);
                canvas.drawText(minutes, minutesPos.x, minutesPos.y, lightPaint);
                canvas.drawText(minuteLabel, minuteLabelPos.x, minuteLabelPos.y, labelPaint);
                break;

            case MINUTE_SECOND:
                canvas.drawText(minutes, minutesPos.x, minutesPos.y, valuePaint);
                canvas.drawText(minuteLabel, minuteLabelPos.x, minuteLabelPos.y, labelPaint);
                canvas.drawText(seconds, secondsPos.x, secondsPos.y, lightPaint);
                canvas.drawText(secondLabel, secondLabelPos.x, secondLabelPos.y, labelPaint);
                break;
        }

        if (suffix != null) {
            canvas.drawText(suffix, suffixPos.x, suffixPos.y, suffixPaint);
        }
    }

    /**
     * Picks the rects and points of the active mode, then runs the nested placement calls from the
     * innermost outward: first value, first label, second value, second label, each starting where
     * the previous one returned. The start subtracts firstBounds.left so the first glyph begins at
     * the left padding. Left padding 8, left bearing 2, widths 40, 10, 38 and 10 and gap 4 put the
     * elements at x 6, 50, 64 and 106, with the suffix at 120.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        Rect firstBounds, secondBounds, firstLabelBounds, secondLabelBounds;
        PointF firstPos, secondPos, firstLabelPos, secondLabelPos;

        switch (mode) {
            case HOUR_MINUTE:
                firstBounds = hourBounds;
                firstPos = hourPos;

                firstLabelBounds = hourLabelBounds;
                firstLabelPos = hourLabelPos;

                secondBounds = minuteBounds;
                secondPos = minutesPos;

                secondLabelBounds = minuteLabelBounds;
                secondLabelPos = minuteLabelPos;
                break;
            case MINUTE_SECOND:
                firstBounds = minuteBounds;
                firstPos = minutesPos;

                firstLabelBounds = minuteLabelBounds;
                firstLabelPos = minuteLabelPos;

                secondBounds = this.secondBounds;
                secondPos = secondsPos;

                secondLabelBounds = this.secondLabelBounds;
                secondLabelPos = this.secondLabelPos;
                break;

            default:
                throw new IllegalArgumentException("Unexpected Mode: " + mode);
        }

        // In edit mode every element is raised by the value font's descent, matching the height
        // trimmed in onMeasure.
        float fontOffset = 0;
        if (isInEditMode()) {
            fontOffset -= valuePaint.getFontMetrics().descent;
        }

        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final float offset = placeSegment(
                paddingTop,
                placeLabel(
                        paddingTop,
                        placeSegment(
                                paddingTop,
                                placeLabel(
                                        paddingTop,
                                        -firstBounds.left + getPaddingLeft(),
                                        fontOffset,
                                        firstBounds, firstPos),
                                fontOffset,
                                firstLabelBounds, firstLabelPos),
                        fontOffset,
                        secondBounds, secondPos),
                fontOffset,
                secondLabelBounds, secondLabelPos);

        // The suffix x is the value returned after the second label, so it sits one gap after that
        // label.
        positionSuffix(paddingBottom, offset);
    }

    /**
     * The suffix is measured first because measureWidth reads suffixBounds. Digit and label
     * extents go into the shared rects, so onLayout places elements from them without measuring
     * again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (suffix != null) {
            suffixPaint.getTextBounds(suffix, 0, suffix.length(), suffixBounds);
        }

        switch (mode) {
            case HOUR_MINUTE:
                measureDigits(hours, hourLabel, minutes, minuteLabel, hourBounds, minuteBounds);
                measureLabels(hourLabel, minuteLabel, hourLabelBounds, minuteLabelBounds);
                // AT_MOST and UNSPECIFIED compute a size. EXACTLY keeps the spec's size unchanged.
                if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY)
                    width = measureWidth(hourBounds, hourLabelBounds, minuteBounds, minuteLabelBounds);
                if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY)
                    height = measureHeight(hourBounds, minuteBounds);
                break;
            case MINUTE_SECOND:
                measureDigits(minutes, minuteLabel, seconds, secondLabel, minuteBounds, secondBounds);
                measureLabels(minuteLabel, secondLabel, minuteLabelBounds, secondLabelBounds);
                if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY)
                    width = measureWidth(minuteBounds, minuteLabelBounds, secondBounds, secondLabelBounds);
                if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY)
                    height = measureHeight(minuteBounds, secondBounds);
                break;

            default:
                throw new RuntimeException("Unhandled mode: " + mode);
        }

        // Edit mode trims the font descent from the height, even when the spec is EXACTLY, pairing
        // with the upward shift in onLayout.
        if (isInEditMode()) {
            height -= valuePaint.getFontMetrics().descent;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Mode is restored before time so that setTime formats the saved seconds with the restored
     * mode.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        SavedState ss = (SavedState) parcelable;
        super.onRestoreInstanceState(ss.getSuperState());
        setMode(TimeFormat.fromValue(ss.getMode()));
        setTime(ss.getTime());
    }

    /**
     * Saves the seconds and the mode's integer value, which fromValue turns back into a TimeFormat
     * on restore.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, getTime(), mode.getValue());
    }

    public void setMode(final TimeFormat mode) {

        // Setting the same mode does nothing. Switching reformats the stored time and relayouts.
        if (this.mode != mode) {
            this.mode = mode;
            updateTime(time, true);
            // Layout is requested even when updateTime saw no length change, because a new mode
            // measures a different pair of strings.
            requestLayout();
        }
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        // suffixBounds stays non-null exactly when suffix is, since onMeasure writes into it and
        // measureWidth checks it.
        if (this.suffix == null) {
            suffixBounds = null;
        } else if (suffixBounds == null) {
            suffixBounds = new Rect();
        }
        // The suffix changes the measured width, so the view is measured again.
        requestLayout();
    }

    /**
     * @param time the time in seconds
     */
    public void setTime(final long time) {
        // The seconds are stored before reformatting; setting the same value again still redraws.
        this.time = time;
        updateTime(time, true);
    }


    /**
     * Carries the time and the mode's integer across instance saving alongside the parent view
     * state.
     */
    static final class SavedState extends BaseSavedState {

        /**
         * The platform uses this creator to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private long time;
        private int mode;
        SavedState(Parcel in) {
            super(in);
            // Values must be read in the order writeToParcel writes them: the parent state first,
            // then the long time, then the int mode.
            this.time = in.readLong();
            this.mode = in.readInt();
        }

        SavedState(Parcelable superState, final long time, final int mode) {
            super(superState);
            this.time = time;
            this.mode = mode;
        }

        final long getTime() {
            return time;
        }

        final int getMode() {
            return mode;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The parent state is written first so its fields come before time and mode, matching
            // super(in) in the reading constructor.
            super.writeToParcel(out, flags);
            out.writeLong(this.time);
            out.writeInt(this.mode);
        }
    }
}
