/*
 * Subscriber that takes a raw response body from an Rx stream, reads all of it into a byte array
 * and hands that array to onData. Stream errors and read failures both end in onFailure, which
 * only logs unless a subclass overrides it.
 */
package com.syvono.app.huawei2.http.callback;

import java.io.IOException;

import okhttp3.ResponseBody;

import rx.Subscriber;

import com.syvono.app.huawei2.utils.LogUtil;

/*
 * Rxjava 二进制流 Callback
 */
public abstract class BinaryCallBack extends Subscriber{
    public void onFailure(Throwable ex) {
        LogUtil.logDebug(TAG,ex.toString());
    }

    private static final String TAG = "BinaryCallBack";

    public void handleResponse(ResponseBody res)  {

        try {
            // bytes() loads the whole body into memory at once.
            onData(res.bytes());
        } catch (IOException e) {
            onFailure(e);
        }
    }

    public abstract void onData(byte[] bytes);

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }

    @Override
    public void onNext(Object res) {
        // The raw Subscriber accepts any item, and anything other than a ResponseBody fails this
        // cast.
        handleResponse((ResponseBody)res);
    }
}
