/*
 * A bar view that hands all drawing and animation to a ProgressPainter. It loads a color scheme
 * once, keeps the painter's bounds equal to the view size, and paints the painter over the normal
 * view drawing. start and stop only forward to the painter.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ls.iris.apps.recorder.R;

/**
 * Multi color progress bar
 */
public final class MultiColorProgressBar extends View {
    private ProgressPainter painter;

    public MultiColorProgressBar(Context context) {
        super(context);
        initPainter(context);
    }

    public MultiColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPainter(context);
    }

    public MultiColorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPainter(context);
    }

    private void initPainter(Context context) {
        painter = new ProgressPainter(this);
        int[] colorSet = context.getResources().getIntArray(R.array.multi_color_progress_bar_scheme);
        if (colorSet.length == 0) {
            // An empty scheme skips setColors and leaves the painter with its own colors.
            return;
        }
        // Exactly four colors are needed and the scheme is repeated to fill them: [a, b, c] gives
        // a, b, c, a, and a single color fills all four.
        int[] colors = new int[4];
        int ind = 0;
        for (int i = 0; i < colors.length; i++,ind++) {
            if (ind >= colorSet.length) ind = 0;
            colors[i] = colorSet[ind];
        }
        painter.setColors(colors[0], colors[1], colors[2], colors[3]);
    }

    public void start() {
        painter.start();
    }

    public void stop() {
        painter.stop();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        painter.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        painter.setBounds(0, 0, w, h);
    }
}
