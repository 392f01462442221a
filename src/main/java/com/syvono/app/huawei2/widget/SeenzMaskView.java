/*
 * Draws an oval outline whose color follows the last flag set.
 */
package com.syvono.app.huawei2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An oval frame for the face: green when the face is ready to scan, red otherwise.
 */
public class SeenzMaskView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean prevOk;

    public SeenzMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void setPrevOK(boolean ok) {
        // Invalidates so the new color is drawn on the next frame.
        prevOk = ok;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(prevOk ? Color.GREEN : Color.RED);
        float w = getWidth(), h = getHeight();
        // The oval takes 70% of the width and half the height; on a 1000x2000 view it spans
        // 150..850 across and 400..1400 down.
        canvas.drawOval(w * 0.15f, h * 0.2f, w * 0.85f, h * 0.7f, paint);
    }
}
