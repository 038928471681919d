package com.ls.iris.apps.recorder.ui.view;

import android.view.animation.Interpolator;

/**
 * Interpolator that rounds the value of progress of the animation.
 */
public class RoundingInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        // Input below 0.5 gives 0 and input from 0.5 up gives 1, a single step.
        return Math.round(input);
    }
}
