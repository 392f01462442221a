/*
 * Immutable snapshot of download progress, holding the bytes read so far and the total length. The
 * constructor takes the total first.
 */
package com.syvono.app.huawei2.http.response;

public class ProgressEvent {
    long totalBytes;
    long bytesRead;
    public ProgressEvent(long totalBytes, long bytesRead) {
        this.totalBytes = totalBytes;
        this.bytesRead = bytesRead;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
