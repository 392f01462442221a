package com.syvono.app.huawei2.http.crypto;

import com.syvono.app.huawei2.bean.Login;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs request parameters: "name=value" pairs in name order, joined by "&", encrypted with the
 * sign key.
 */
public class SignUtil {

    public static String sign(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return AesEncryptor.encryptWithKey(builder.toString(), Login.KEY);
    }
}
