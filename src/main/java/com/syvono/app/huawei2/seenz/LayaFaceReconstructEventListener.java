/*
 * Callback receiving a command code together with an RGB Bitmap and a depth Bitmap.
 */
package com.syvono.app.huawei2.seenz;

import android.graphics.Bitmap;

public interface LayaFaceReconstructEventListener {
    public void onEvent(int cmdCode, Bitmap rgb, Bitmap depth);
}
