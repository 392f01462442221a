/*
 * Maps a request URL to the URL that is actually sent, such as a signed one.
 */
package com.syvono.app.huawei2.http.interceptor;

import okhttp3.HttpUrl;

public interface UrlSigner {
    HttpUrl apply(HttpUrl url);
}
