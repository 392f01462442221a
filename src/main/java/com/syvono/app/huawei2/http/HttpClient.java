/*
 * Holds one Retrofit client for the app and turns ApiService calls into callbacks. JSON posts and
 * uploads go through subscribe, which starts the request on the io scheduler, turns each body into
 * a string and delivers it to the caller's subscriber on the main thread. Binary fetches and
 * downloads skip that step and pass raw bodies on. The shared DynamicSignInterceptor holds one
 * type value, which each JSON call overwrites before subscribing.
 */
package com.syvono.app.huawei2.http;

import com.syvono.app.huawei2.http.request.ProgressRequestBody;
import com.syvono.app.huawei2.http.callback.BinaryCallBack;
import com.syvono.app.huawei2.http.callback.FileDownloadCallBack;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.callback.UploadProgressCallBack;
import com.syvono.app.huawei2.http.interceptor.DynamicSignInterceptor;
import com.syvono.app.huawei2.http.interceptor.ResponseWrapInterceptor;
import com.syvono.app.huawei2.utils.LogUtil;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

public class HttpClient {

    private DynamicSignInterceptor interceptor;
    private ApiService api;

    private static volatile HttpClient instance;

    private HttpClient(){

        interceptor = new DynamicSignInterceptor();

        // The server comes from the huawei2.server system property, with a built-in fallback.
        // /api/ is appended because Retrofit resolves @Url paths against a base ending in a slash.
        // Connections get 5 seconds to open and 30 seconds per read or write.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("huawei2.server", "http://203.0.113.10:8153") + "/api/")
                .client(new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(interceptor)
                        .build())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        api = retrofit.create(ApiService.class);
    }

    /**
     * Creates the client lazily; the second null check inside the lock keeps two threads from each
     * building one.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }

        return instance;
    }

    /**
     * Default entry for JSON requests; it sets type 0 on the interceptor.
     */
    @SuppressWarnings("unchecked")
    private void subscribe(Observable<ResponseBody> observable, final JsonResponseCallBack callback){
        subscribe(observable, callback, 0);
    }

    private void subscribe(Observable<ResponseBody> observable, final JsonResponseCallBack callback, final int type){
        // The shared interceptor's type applies to requests without their own type tag.
        interceptor.setType(type);
        // Callers receive onNext, onError and onCompleted on the main thread; unsubscribing is
        // moved to the io scheduler.
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(r -> {
                    try {
                        // The body is read into a string once and then closed; a read failure
                        // ends the stream with onError.
                        String s = r.string();
                        LogUtil.logDebug("HttpClient", s);
                        r.close();
                        return s;
                    } catch (IOException e) {
                        throw Exceptions.propagate(e);
                    }
                })
                .subscribe(callback);
    }

    public void request(String url, BinaryCallBack callback){
        // Type 1 is tagged on binary fetches, and the caller's callback receives the response on a
        // background thread.
        api.get(url, 1)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(callback);
    }

    public void enqueue(String url, FileDownloadCallBack<ResponseBody> callback) {
        // Each download builds its own client. That client has the ResponseWrapInterceptor instead
        // of the signing interceptor and uses OkHttp's default timeouts.
        Retrofit retrofit = new Retrofit.Builder()
                .client((new OkHttpClient.Builder().addInterceptor(new ResponseWrapInterceptor()).build()))
                .baseUrl(System.getProperty("huawei2.server", "http://203.0.113.10:8153") + "/api/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // doOnNext hands the body to onSuccess before the switch to the main thread, so onSuccess
        // runs on an io thread. CallbackSubscriber then reports finish and failure on the main
        // thread.
        retrofit.create(ApiService.class)
                .get(url, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(CallbackAction.wrap(callback))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackSubscriber<>(callback));
    }

    /**
     * postForm sends the params as query parameters, and the reply arrives as a JSON string
     * through subscribe with type 0.
     */
    public void post(String path, Map<String, Object> params, JsonResponseCallBack callback) {
        subscribe(api.postForm(path, params), callback);
    }

    /**
     * 上传文件
     */
    public void upload(String path, Map<String, Object> params, Map<String, File> files, UploadProgressCallBack callback){
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

            // Each file becomes a form part named by its map key and carrying its file name. The
            // progress wrapper gets a 1-based index, so with two files the parts report as 1 and 2
            // in the map's iteration order.
            if (files != null && !files.isEmpty()) {
                int i = 0;
                for (String key : files.keySet()) {
                    File f = files.get(key);
                    i++;
                    body.addFormDataPart(key, f.getName(), new ProgressRequestBody(RequestBody.create(MediaType.parse("multipart/form-data"), f), i, callback));
                }
            }

            subscribe(api.postBody(path, params, body.build()), callback);
        } catch (Exception e) {
            // Errors while building reach onError here and no request is sent. Examples are a null
            // file in the map, or no files at all, since OkHttp's build() needs at least one part.
            callback.onError(e);
        }
    }

}
