/*
 * Wraps each response body in a ProgressResponseBody, so reading the body posts ProgressEvents on
 * RxBus for listeners such as FileDownloadCallBack.
 */
package com.syvono.app.huawei2.http.interceptor;

import com.syvono.app.huawei2.http.response.ProgressResponseBody;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ResponseWrapInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body()))
                .build();
    }

}
