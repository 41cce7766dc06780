/*
 * Animates a fraction from 0 to 1 every two seconds, repeating until stopped. On each frame it
 * draws three filled circles from that fraction in the layout's centre.
 */
package com.share.files.it.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws rings that grow out of its centre and fade while searching.
 */
public class RippleOutLayout extends RelativeLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction;

    public RippleOutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; without this no ring is drawn.
        setWillNotDraw(false);
        paint.setColor(0xFF00796B);
    }

    public void startRippleAnimation() {
        // Cancels any running animator first, so two never drive the rings at once.
        stopRippleAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        for (int ring = 0; ring < 3; ring++) {
            // Rings are a third of a cycle apart and fade as they grow: at fraction 0.5 they sit
            // at 0.5, 0.83 and 0.17 of the radius, with alpha 60, 20 and 100.
            float f = (fraction + ring / 3f) % 1f;
            paint.setAlpha((int) (120 * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * f, paint);
        }
    }
}
