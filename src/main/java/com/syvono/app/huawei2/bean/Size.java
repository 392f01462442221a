package com.syvono.app.huawei2.bean;

import java.io.Serializable;

/**
 * A print size with its height in cm and its unit price; passed between screens as an extra.
 */
public class Size implements Serializable {

    private String id;
    private String name;
    private int size;
    private double price;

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

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
