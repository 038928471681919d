package com.ls.iris.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A recording's waveform along its time line, from 0 to max (milliseconds): the amplitudes
 * mirrored about a horizontal axis, a tick for each tag and a marker at the play position. While
 * enabled, a tap reports the position under it to the seek listener.
 */
public class WaveformView extends View {

    public interface OnSeekListener {
        /**
         * @param position milliseconds from the start
         */
        void onSeek(int position);
    }

    /**
     * How long the marker takes to glide to a position set with setValueAnimated. Callers that
     * set positions periodically get a smooth marker with a period a little longer.
     */
    private static final long ANIMATION_MILLIS = 150;

    private final Paint wavePaint = new Paint();
    private final Paint axisPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final float tickLength;

    private float[] amplitudes = new float[0];
    /**
     * The loudest amplitude, drawn at full height.
     */
    private float loudest;
    private List<Long> tags = Collections.emptyList();
    private int max;
    private int value;
    /**
     * Where the marker is drawn; it follows value, gliding while an animation runs.
     */
    private float shownValue;
    private boolean playPositionVisible;
    private ValueAnimator animator;
    private OnSeekListener seekListener;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        tickLength = 12 * density;

        wavePaint.setStrokeWidth(1);
        axisPaint.setStrokeWidth(density);
        markerPaint.setStrokeWidth(2 * density);
        setWaveColor(0xCCFFFFFF);
        setAxisColor(0xCCFFFFFF);
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    /**
     * Also the colour of the tag ticks and the play-position marker.
     */
    public void setAxisColor(int color) {
        axisPaint.setColor(color);
        markerPaint.setColor(color);
        invalidate();
    }

    /**
     * @param max the length of the time line in milliseconds
     */
    public void setMax(int max) {
        this.max = Math.max(0, max);
        invalidate();
    }

    public void setPlayPositionVisible(boolean visible) {
        playPositionVisible = visible;
        invalidate();
    }

    /**
     * The play position in milliseconds, or the one it is gliding to.
     */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        stopAnimation();
        this.value = value;
        shownValue = value;
        invalidate();
    }

    /**
     * Moves the marker to the position smoothly.
     */
    public void setValueAnimated(int value) {
        stopAnimation();
        this.value = value;
        animator = ValueAnimator.ofFloat(shownValue, value);
        animator.setDuration(ANIMATION_MILLIS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * @param tags tag positions in milliseconds
     */
    public void setTags(List<Long> tags) {
        this.tags = new ArrayList<>(tags);
        invalidate();
    }

    /**
     * @param amplitudes evenly spread over the time line, each from 0 to 1
     */
    public void setAmplitudes(float[] amplitudes) {
        this.amplitudes = amplitudes.clone();
        loudest = 0;
        for (float amplitude : amplitudes) {
            loudest = Math.max(loudest, amplitude);
        }
        invalidate();
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (width <= 0 || bottom <= top) {
            return;
        }
        float centre = (top + bottom) / 2;

        canvas.drawLine(left, centre, left + width, centre, axisPaint);

        int count = amplitudes.length;
        if (count > 0 && loudest > 0) {
            float step = width / count;
            float scale = (bottom - top) / 2 / loudest;
            float[] lines = new float[count * 4];
            for (int i = 0; i < count; i++) {
                float x = left + (i + 0.5f) * step;
                float half = amplitudes[i] * scale;
                lines[i * 4] = x;
                lines[i * 4 + 1] = centre - half;
                lines[i * 4 + 2] = x;
                lines[i * 4 + 3] = centre + half;
            }
            wavePaint.setStrokeWidth(Math.max(1, step));
            canvas.drawLines(lines, wavePaint);
        }

        if (max > 0) {
            for (Long tag : tags) {
                float x = xAt(tag, left, width);
                canvas.drawLine(x, top, x, top + tickLength, markerPaint);
                canvas.drawLine(x, bottom - tickLength, x, bottom, markerPaint);
            }
            if (playPositionVisible) {
                float x = xAt((long) shownValue, left, width);
                canvas.drawLine(x, top, x, bottom, markerPaint);
            }
        }
    }

    private float xAt(long position, float left, float width) {
        return left + width * Math.max(0, Math.min(position, max)) / max;
    }

    /**
     * A tap (down, then up) moves the marker there and reports the position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || max <= 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            if (width > 0) {
                float fraction = (event.getX() - getPaddingLeft()) / width;
                int position = Math.round(Math.max(0, Math.min(1, fraction)) * max);
                setValue(position);
                if (seekListener != null) {
                    seekListener.onSeek(position);
                }
            }
        }
        return true;
    }
}
