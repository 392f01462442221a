/*
 * A plain holder for one body model: its id, name, icon and package name, all text and null until
 * set.
 */
package com.syvono.app.huawei2.bean;

/**
 * A body model of the shop; modelPack names the zip that download2 serves.
 */
public class BodyModle {

    private String id;
    private String name;
    private String icon;
    /**
     * Only a file name, not a URL or a path; the caller builds the fetch from it.
     */
    private String modelPack;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getModelPack() {
        return modelPack;
    }

    public void setModelPack(String modelPack) {
        this.modelPack = modelPack;
    }
}
