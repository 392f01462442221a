/*
 * Adapts a FileDownloadCallBack to an Action1 so doOnNext can pass each emitted item, cast to
 * ResponseBody, to onSuccess on whatever thread emits it.
 */
package com.syvono.app.huawei2.http;

import com.syvono.app.huawei2.http.callback.FileDownloadCallBack;

import okhttp3.ResponseBody;

import rx.functions.Action1;

final class CallbackAction implements Action1 {
    private final FileDownloadCallBack callback;

    private CallbackAction(FileDownloadCallBack callback) {
        this.callback = callback;
    }

    static Action1 wrap(FileDownloadCallBack callback) {
        return new CallbackAction(callback);
    }

    @Override
    public void call(Object o) {
        callback.onSuccess((ResponseBody) o);
    }
}
