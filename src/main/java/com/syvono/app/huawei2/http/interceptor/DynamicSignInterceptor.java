/*
 * Rewrites each outgoing request before it is sent: it adds form-encoding and keep-alive headers
 * and passes the URL through a UrlSigner chosen by type. Signer 0 adds a timestamp and a signature
 * computed over that timestamp and the query parameters. Signer 1 leaves the URL as it is. The
 * type comes from an Integer tag on the request if there is one, and otherwise from the value set
 * with setType.
 */
package com.syvono.app.huawei2.http.interceptor;

import android.util.SparseArray;

import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.http.crypto.SignUtil;
import com.syvono.app.huawei2.utils.LogUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DynamicSignInterceptor implements Interceptor {

    /**
     * Defaults to 0, so signing is on unless setType or a request tag picks another signer.
     */
    private int type;

    /**
     * Shared by all instances and filled once in the static block below.
     */
    private static SparseArray<UrlSigner> signers = new SparseArray<>();

    static {
        // type 0: append a timestamp and a signature over all query parameters
        signers.put(0, url -> {
            Hashtable<String,Object> params = new Hashtable<>();
            String timestamp = String.valueOf(AppHelper.now());
            params.put("timestamp",timestamp);
            Set<String> names = url.queryParameterNames();
            HttpUrl.Builder builder = url.newBuilder();
            for(String name:names){
                params.put(name,url.queryParameter(name));
            }
            builder.addQueryParameter("timestamp",timestamp);
            // The same timestamp string goes into both the signed map and the URL.
            builder.addQueryParameter("sign", SignUtil.sign(params));
            return builder.build();
        });
        // type 1: leave the url unchanged
        signers.put(1, url -> url);
    }

    public DynamicSignInterceptor setType(int type) {
        this.type = type;
        return this;
    }

    public UrlSigner getSigner(Request request) {
        // A request's own type tag wins over the shared type.
        Integer tag = request.tag(Integer.class);
        // An unknown type falls back to signer 0, so a tag of 5 signs the URL the same way as type
        // 0.
        return signers.get(tag != null ? tag : type, signers.get(0));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request newRequest =
                request.newBuilder()
                        .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        .addHeader("Connection","keep-alive")
                        .method(request.method(), request.body())
                        .url(getSigner(request).apply(request.url()))
                        .build();

        Response response = chain.proceed(newRequest);
        LogUtil.logDebug("DynamicSignInterceptor", response.toString());
        return response;
    }

}
