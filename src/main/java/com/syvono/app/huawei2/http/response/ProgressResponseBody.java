/*
 * Response body that passes another body's bytes through unchanged. On every read it posts a
 * ProgressEvent to RxBus with the running byte count and the content length.
 */
package com.syvono.app.huawei2.http.response;

import com.syvono.app.huawei2.http.RxBus;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody{

    private BufferedSource bufferedSource;
    private ResponseBody responseBody;

    public ProgressResponseBody(ResponseBody responseBody)  {
        this.responseBody = responseBody;
    }

    @Override
    public MediaType contentType()  {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source()  {
        // The wrapped source is built only once, so repeated source() calls share one count
        // instead of starting again at zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesReads = super.read(sink, byteCount);
                // End of stream returns -1, which adds nothing but still posts an event. A
                // 3000-byte body read as 2048 then 952 posts 2048, 3000 and 3000.
                bytesRead += bytesReads == -1 ? 0 : bytesReads;
                // contentLength() can be -1 when the length is unknown, and the events then carry
                // -1 as the total.
                RxBus.getInstance().post(new ProgressEvent(contentLength(), bytesRead));
                return bytesReads;
            }
        };
    }
}
