package com.syvono.app.huawei2.seenz;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * Makes vendor metadata keys by name, for devices whose camera HAL publishes them.
 */
final class Key {

    static <T> CaptureRequest.Key<T> generateCaptureRequestKey(String name, Class<T> type) {
        return new CaptureRequest.Key<>(name, type);
    }

    static <T> CaptureResult.Key<T> generateCaptureResultKey(String name, Class<T> type) {
        return new CaptureResult.Key<>(name, type);
    }
}
