/*
 * Declares the Retrofit calls as RxJava Observables of raw response bodies. Each call takes a full
 * path through @Url, form values go in the query string, and get attaches an Integer request tag.
 */
package com.syvono.app.huawei2.http;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Tag;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {

    @GET
    Observable<ResponseBody> get(@Url String path, @Tag Integer type);

    @POST
    Observable<ResponseBody> postForm(@Url String path, @QueryMap Map<String, Object> params);

    @POST
    Observable<ResponseBody> postBody(@Url String path, @QueryMap Map<String, Object> params, @Body MultipartBody body);
}
