package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom {@link ImageView} which is always square, measured with its width for both dimensions
 */
public class SquareImageView extends ImageView {

    /**
     * Create default view with context
     * @param context given {@link Context} instance to use
     */
    public SquareImageView(Context context) {
        super(context);
    }

    /**
     * Create the default view with context and attribute set
     * @param context given {@link Context} instance to use
     * @param attrs given {@link AttributeSet} to use
     */
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create the view with context, attribute set and default style
     * @param context given {@link Context} instance to use
     * @param attrs given {@link AttributeSet} to use
     * @param defStyle default style to use
     */
    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, and the parent's height spec is ignored.
        // An exact width of 120px measures 120x120. With a non-exact width, the image's own size
        // can still make it non-square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
