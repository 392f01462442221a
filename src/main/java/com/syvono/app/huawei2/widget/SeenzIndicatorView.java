/*
 * Draws 17 equal segments across the width. The clamped indicator maps to one segment and wins
 * over coverage, and the covered array marks the others by position.
 */
package com.syvono.app.huawei2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of 17 segments for head turns from -8 (left) to 8 (right): the segments the scan has
 * covered are filled, and the one to turn to is marked.
 */
public class SeenzIndicatorView extends View {

    private static final int RANGE = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicator;
    private int[] covered = new int[0];

    public SeenzIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(int indicator) {
        // Clamped to -8..8; an indicator of 12 becomes 8 and -20 becomes -8.
        this.indicator = Math.max(-RANGE, Math.min(RANGE, indicator));
        invalidate();
    }

    public void updateIndicators(int[] values) {
        // null is turned into an empty array, so onDraw can index it without a null check.
        covered = values == null ? new int[0] : values;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = 2 * RANGE + 1;
        float width = getWidth() / (float) count;
        for (int i = 0; i < count; i++) {
            // Indicator -8 lands on segment 0, 0 on segment 8 and 8 on segment 16, and it
            // overrides any coverage mark there.
            if (i == indicator + RANGE) {
                paint.setColor(Color.rgb(30, 136, 229));
            } else if (i < covered.length && covered[i] != 0) {
                paint.setColor(Color.rgb(102, 187, 106));
            } else {
                paint.setColor(Color.GRAY);
            }
            // Leaves a 2px gap on each side of every segment.
            canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(), paint);
        }
    }
}
