/*
 * The parent view sets the colours and bounds, calls start and stop, and calls draw from its own
 * drawing. Each draw paints one frame and requests the next, so the animation runs until stop
 * makes draw return early. The colour sequence repeats every CYCLE_MS.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Paints an indeterminate progress bar into its parent view: each colour in turn grows from the
 * centre over the previous one. While running it keeps invalidating the parent.
 */
final class ProgressPainter {
    // One pass through the four colours
    private static final long CYCLE_MS = 2000;

    private final View parent;
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final int[] colors = new int[4];
    /**
     * running makes repeated start or stop calls do nothing, and postInvalidate can be called from
     * any thread.
     */
    private boolean running;
    private long startTime;

    ProgressPainter(View parent) {
        this.parent = parent;
    }

    void setColors(int color1, int color2, int color3, int color4) {
        colors[0] = color1;
        colors[1] = color2;
        colors[2] = color3;
        colors[3] = color4;
    }

    void start() {
        if (!running) {
            running = true;
            // Start time on the same animation clock that draw reads, so each start begins again
            // at the first colour.
            startTime = AnimationUtils.currentAnimationTimeMillis();
            parent.postInvalidate();
        }
    }

    void stop() {
        if (running) {
            running = false;
            // One more redraw after stop clears the bar, since draw then paints nothing.
            parent.postInvalidate();
        }
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    void draw(Canvas canvas) {
        // When stopped or with empty bounds, nothing is painted and no next frame is requested.
        if (!running || bounds.isEmpty()) {
            return;
        }
        long elapsed = (AnimationUtils.currentAnimationTimeMillis() - startTime) % CYCLE_MS;
        // phase runs from 0 to 4. Example: elapsed 1250 gives 2.5, so index is 2 and the fraction
        // is 0.5; the interpolator returns 0.5, so colors[3] covers the middle half over
        // colors[2].
        float phase = elapsed * colors.length / (float) CYCLE_MS;
        int index = (int) phase;
        float halfWidth = bounds.width() / 2f * interpolator.getInterpolation(phase - index);
        float centerX = bounds.exactCenterX();

        // Clipping between save and restore keeps the rest of the parent's drawing unaffected.
        int saveCount = canvas.save();
        canvas.clipRect(bounds);
        paint.setColor(colors[index]);
        canvas.drawRect(bounds, paint);
        paint.setColor(colors[(index + 1) % colors.length]);
        canvas.drawRect(centerX - halfWidth, bounds.top, centerX + halfWidth, bounds.bottom, paint);
        canvas.restoreToCount(saveCount);

        // Only the bounds are invalidated, on the next animation frame.
        ViewCompat.postInvalidateOnAnimation(parent, bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
}
