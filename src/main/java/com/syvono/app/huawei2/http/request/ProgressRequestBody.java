/*
 * Request body that passes another body through unchanged while it reports upload progress.
 * writeTo wraps the outgoing sink in a counting sink. Each chunk written reports to the listener
 * the running total, the content length and whether they match, tagged with requestIndex.
 */
package com.syvono.app.huawei2.http.request;

import com.syvono.app.huawei2.http.callback.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody{

    private RequestBody delegate;
    private BufferedSink sink;
    private ProgressListener listener;
    /**
     * Passed back with every report, so one listener can tell several bodies apart.
     */
    private int requestIndex;


    public ProgressRequestBody(RequestBody delegate, int requestIndex, ProgressListener listener) {
        this.delegate = delegate;
        this.requestIndex = requestIndex;
        this.listener = listener;
    }

    private Sink wrapSink(Sink delegate) {
        return new ForwardingSink(delegate) {
            long bytesWritten = 0;
            long totalLength = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);

                if (totalLength == 0) {
                    // The length is read on the first write. An unknown length of -1 means the
                    // finish flag is never set.
                    totalLength = contentLength();
                }

                bytesWritten += byteCount;

                // A 5000-byte body written as 2048, 2048 and 904 bytes reports 2048/5000, then
                // 4096/5000, then 5000/5000 with the flag set to true.
                listener.onProgress(requestIndex, bytesWritten, totalLength, (bytesWritten == totalLength));
            }
        };
    }

    @Override
    public long contentLength()throws IOException {
        return delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink bufferedSink)throws IOException {
        // A new counting sink each time: a retry or redirect writes the body again to a new sink.
        sink = Okio.buffer(wrapSink(bufferedSink));
        delegate.writeTo(sink);
        // The flush pushes the last buffered bytes through the counting sink. Without it the final
        // bytes would stay in the buffer and not be reported.
        sink.flush();
    }
}
