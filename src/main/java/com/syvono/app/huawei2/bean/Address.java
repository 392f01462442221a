/*
 * A plain data holder for one delivery address. Every field is text and starts as null until a
 * setter or a JSON mapper fills it, and nothing here checks or combines the fields.
 */
package com.syvono.app.huawei2.bean;

/**
 * A delivery address of the user, as the server sends it; isDefault is "1" for the default one.
 */
public class Address {

    private String id;
    private String name;
    private String phone;
    private String province;
    private String city;
    private String area;
    private String street;
    /**
     * Kept as text rather than a boolean, so finding the default address means comparing strings,
     * and a missing value stays null.
     */
    private String isDefault;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }
}
