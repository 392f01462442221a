package com.syvono.app.huawei2.bean;

/**
 * The logged-in user as the login answer gives it.
 */
public class UserInfo {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
