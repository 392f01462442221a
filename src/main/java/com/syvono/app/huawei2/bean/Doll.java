/*
 * Plain data holder for a doll record with four properties (body, name, transform and a long
 * lastLook value), each with a getter and setter that do no checks or conversion.
 */
package com.syvono.app.huawei2.bean;

public class Doll {

    private String body;
    private long lastLook;
    private String name;
    private String transform;

    public String getBody() {
        return body;
    }

    public long getLastLook() {
        return lastLook;
    }

    public String getName() {
        return name;
    }

    public String getTransform() {
        return transform;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLastLook(long lastLook) {
        this.lastLook = lastLook;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTransform(String transform) {
        this.transform = transform;
    }
}
