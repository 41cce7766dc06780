/*
 * Animation interpolator that gives a decaying oscillation around 1, for a bounce effect.
 */
package com.share.files.it.utils;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
    double mAmplitude = 1;
    double mFrequency = 10;

    // Initializing values
    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float input) {
        // 1 − e^(−t/amplitude)·cos(frequency·t); t=0 gives 0, and amplitude 1 with frequency 10 at
        // t=1 gives about 1.31.
        return (float) (-1 * Math.pow(Math.E, -input / mAmplitude) * Math.cos(mFrequency * input) + 1);
    }
}
