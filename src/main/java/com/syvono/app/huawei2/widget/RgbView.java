/*
 * Holds the newest frame in a volatile field that any thread may set, and redraws it stretched
 * over the whole view.
 */
package com.syvono.app.huawei2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest camera frame, scaled to the view; frames may come from any thread.
 */
public class RgbView extends View {

    /**
     * volatile so the UI thread sees a frame set from a camera thread.
     */
    private volatile Bitmap bitmap;
    private final Rect bounds = new Rect();

    public RgbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // postInvalidate can be called from a non-UI thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the field once, so a swap during drawing cannot change the frame between the null
        // check and the draw.
        Bitmap frame = bitmap;
        if (frame != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            // A null source rect draws the whole bitmap stretched to the view, ignoring its aspect
            // ratio.
            canvas.drawBitmap(frame, null, bounds, null);
        }
    }
}
