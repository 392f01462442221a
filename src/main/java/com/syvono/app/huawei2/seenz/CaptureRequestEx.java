/*
 * Defines two Byte-typed camera2 capture request keys named after vendor metadata tags, so callers
 * can set those tags on capture requests.
 */
package com.syvono.app.huawei2.seenz;

import android.hardware.camera2.CaptureRequest;

public final class CaptureRequestEx
{
    // Huawei vendor capture request keys.
    public static final CaptureRequest.Key<Byte> HUAWEI_MARK_MODE = Key.generateCaptureRequestKey("com.huawei.capture.metadata.hwFetchMoreFFD", byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_CAMERA_FLAG = Key.generateCaptureRequestKey("com.huawei.capture.metadata.hwCamera2Flag", byte.class);
}
