/*
 * Receives byte progress for one indexed body, with a flag set once the transfer is done.
 */
package com.syvono.app.huawei2.http.callback;

public interface ProgressListener {
    void onProgress(int index,
                    long currentBytes,
                    long totalBytes,
                    boolean hasFinish);
}
