package com.syvono.app.huawei2.http.callback;

public interface ProgressListener {
    void onProgress(int index,
                    long totalBytes,
                    long remainingBytes,
                    boolean hasFinish);
}
