package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View which is always square, measured with its width for both dimensions
 */
public class SquareView extends View {

    /**
     * Create the default view with context and attribute set
     * @param context given {@link Context} instance to use
     * @param attrs given {@link AttributeSet} to use
     */
    public SquareView(Context context, AttributeSet attrs) {
        // Only the XML-inflation constructors exist.
        super(context, attrs);
    }

    /**
     * Create the view with context, attribute set and default style
     * @param context given {@link Context} instance to use
     * @param attrs given {@link AttributeSet} to use
     * @param defStyle default style to use
     */
    public SquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View's default measuring takes the spec size for EXACTLY and AT_MOST. The height
        // therefore equals the offered width, and the parent's height spec is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
