/*
 * Reports a failure as a numeric code with a message.
 */
package com.syvono.app.huawei2.http.callback;

public interface ErrorCallback {
    void onError(int code, String msg);
}
