package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom image view which tints itself while it is pressed.
 */
public class SelectorImageView extends ImageView {

    /**
     * Create default view with context
     * @param context given {@link Context} instance to use
     */
    public SelectorImageView(Context context) {
        super(context);

    }

    /**
     * Create the default view with context and attribute set
     * @param context given {@link Context} instance to use
     * @param attrs given {@link AttributeSet} to use
     */
    public SelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create the view with context, attribute set and default style
     * @param context given {@link Context} instance to use
     * @param attrs given {@link AttributeSet} to use
     * @param defStyle default style to use
     */
    public SelectorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        // Runs on every drawable state change. The tint applies only while pressed and clickable.
        super.drawableStateChanged();
        if (isPressed() && isClickable()) {
            // SRC_ATOP keeps the image's alpha, so transparent pixels stay untinted.
            setColorFilter(0x8899CC00, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        // This runs after super.setPressed, whose drawableStateChanged call it overrides. A
        // pressed view is tinted here even when not clickable.
        super.setPressed(pressed);
        if (pressed) {
            setColorFilter(0x8899CC00, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
        invalidate();
    }
}
