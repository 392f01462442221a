package com.syvono.app.huawei2.http.response;

/**
 * The server's answer to every JSON request: a code, 100 for success, and a body that is itself
 * JSON text (an object, a list or a plain value) or empty.
 */
public class JsonResponse {
    private int code;
    private String body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
