/*
 * A plain holder for one model category. Each string field is read and written only through its
 * getter and setter, with no checks.
 */
package com.syvono.app.huawei2.bean;

/**
 * A type of body models, with its icon and its icon when selected.
 */
public class BodyModelType {

    private String id;
    private String name;
    private String icon;
    /**
     * A second icon for the same type, kept separately so a list can swap images when the type is
     * chosen.
     */
    private String iconClick;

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

    public String getIconClick() {
        return iconClick;
    }

    public void setIconClick(String iconClick) {
        this.iconClick = iconClick;
    }
}
