package com.syvono.app.huawei2.http;

import com.syvono.app.huawei2.http.callback.FileDownloadCallBack;

import rx.Subscriber;

/**
 * Passes Rx lifecycle events to a FileDownloadCallBack; every call is skipped when the callback is
 * null.
 */
public class CallbackSubscriber<T> extends Subscriber<T> {

    private FileDownloadCallBack callback;

    public CallbackSubscriber(FileDownloadCallBack callback){
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Override
    public void onError(Throwable e) {
        if (callback != null) {
            callback.onFailure(e);
        }
    }

    @Override
    public void onNext(T t) {
        // CallbackAction has already handed the item to onSuccess on the io thread; a second call
        // here would read the consumed body again.
    }

    @Override
    public void onStart() {
        // The superclass start runs before the callback is told the request is starting.
        super.onStart();

        if (callback != null) {
            callback.onStart();
        }
    }
}
