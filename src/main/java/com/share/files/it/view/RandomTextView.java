/*
 * Keeps a list of words without duplicates and, on each show call, rebuilds one coloured TextView
 * per word at a random spot. Taps go to whatever listener is set when the tap happens. The
 * listener receives the tapped TextView, so the caller can read its text.
 */
package com.share.files.it.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.share.files.it.utils.MyBounceInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shows keywords (the names of senders found) at random places; a tap on one is reported to the
 * listener. Mode 1 bounces each word in.
 */
public class RandomTextView extends FrameLayout {

    public interface OnRippleViewClickListener {
        void onRippleViewClicked(View view);
    }

    private final List<String> keywords = new ArrayList<>();
    private final Random random = new Random();
    private OnRippleViewClickListener listener;
    private int mode;

    public RandomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Repeated words are ignored, so each appears once.
     */
    public void addKeyWord(String keyword) {
        if (!keywords.contains(keyword)) {
            keywords.add(keyword);
        }
    }

    public void setOnRippleViewClickListener(OnRippleViewClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Every call drops the old views and places all the words anew.
        removeAllViews();
        for (String keyword : keywords) {
            TextView word = new TextView(getContext());
            word.setText(keyword);
            word.setTextColor(Color.WHITE);
            word.setTextSize(18);
            word.setPadding(24, 12, 24, 12);
            word.setBackgroundColor(0xFF00796B);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            // Offsets fall in the first half of the width and height. Before layout the size is 0,
            // max gives 1, nextInt(1) gives 0 and every word lands in the top-left corner.
            params.leftMargin = random.nextInt(Math.max(1, getWidth() / 2));
            params.topMargin = random.nextInt(Math.max(1, getHeight() / 2));
            word.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRippleViewClicked(view);
                    }
                }
            });
            addView(word, params);
            if (mode == 1) {
                // Words start at zero scale and grow to full size over 800 ms with a bounce.
                word.setScaleX(0);
                word.setScaleY(0);
                word.animate().scaleX(1).scaleY(1).setDuration(800)
                        .setInterpolator(new MyBounceInterpolator(0.2, 20)).start();
            }
        }
    }
}
