/*
 * Rotates images with a self-rescheduling Runnable posted on the view. setImageUrls shows the
 * first image and restarts the timer, each turn advances the shared index, and a tap reads that
 * same index. Detaching the view stops the loop.
 */
package com.syvono.app.huawei2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvono.app.huawei2.listener.ClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image at a time and turns to the next every few seconds; a tap reports the index of
 * the image shown.
 */
public class CustomBanner extends FrameLayout {

    private final ImageView imageView;
    private List<Integer> images = new ArrayList<>();
    private int index;
    private long intervalMillis = 5000;
    private ClickListener clickListener;

    /**
     * Reposts itself every time, even when the list is empty, so the loop keeps running until it
     * is removed.
     */
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (!images.isEmpty()) {
                // Wraps around; with 3 images, index 2 goes back to 0.
                show((index + 1) % images.size());
            }
            // intervalMillis is read on each repost, so a new interval applies from the next turn
            // onward.
            postDelayed(this, intervalMillis);
        }
    };

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(view -> {
            // A tap on an empty banner is ignored.
            if (clickListener != null && !images.isEmpty()) {
                clickListener.onItemClick(index);
            }
        });
    }

    public void setTimeSecond(int seconds) {
        // Multiplies as a long so large second counts cannot overflow int.
        intervalMillis = seconds * 1000L;
    }

    public void setImageUrls(List<Integer> images) {
        this.images = images;
        show(0);
        // Removes any pending turn first, so repeated calls don't start a second loop that turns
        // twice as fast.
        removeCallbacks(turn);
        postDelayed(turn, intervalMillis);
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    private void show(int position) {
        index = position;
        // Guards the empty list: index still becomes 0, but the image is left unchanged.
        if (position < images.size()) {
            imageView.setImageResource(images.get(position));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-posting loop so it doesn't keep running after the view is gone.
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
