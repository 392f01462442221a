/*
 * Copies the two known entries of a payment result map into fields so callers can read them by
 * getter.
 */
package com.syvono.app.huawei2.bean;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map that Alipay's payV2 returns, read by key.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves both fields null rather than throwing.
        if (rawResult == null) {
            return;
        }
        // Keys other than the two known ones are ignored, and a key that is absent leaves its
        // field null.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
