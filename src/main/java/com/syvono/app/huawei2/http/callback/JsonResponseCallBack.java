/*
 * Subscriber for responses delivered as a JSON string. Each string is parsed with fastjson into a
 * JsonResponse and passed to onSuccess. Stream errors go to onFailure, which by default only logs.
 */
package com.syvono.app.huawei2.http.callback;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.LogUtil;

import rx.Subscriber;

public abstract class JsonResponseCallBack extends Subscriber<String>{
    private static final String TAG = "JsonResponseCallBack";

    public abstract void onSuccess(com.syvono.app.huawei2.http.response.JsonResponse response);

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable ex) {
        onFailure(ex);
    }

    public void onFailure(Throwable ex) {
        LogUtil.logDebug(TAG,ex.toString());
    }

    @Override
    public void onNext(String result) {
        onSuccess(JSON.parseObject(result, JsonResponse.class));
    }
}
