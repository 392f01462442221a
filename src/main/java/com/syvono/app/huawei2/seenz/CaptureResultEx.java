/*
 * Defines one camera2 result key for reading an int array from vendor capture result metadata.
 */
package com.syvono.app.huawei2.seenz;

import android.hardware.camera2.CaptureResult;

public class CaptureResultEx
{
    //获取RGB图像人脸轮廓坐标点阵列数据的key

    public static final CaptureResult.Key<int[]> HUAWEI_FACE_MORE_LANDMARK = Key.generateCaptureResultKey("com.huawei.capture.metadata.hwMoreLandmarks", int[].class);
} // class:CaptureResultEx
