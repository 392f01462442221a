/*
 * A flat holder for one order, with one text field per value. Money and counts such as price, num,
 * amount and freight are also strings, so any arithmetic must parse them first and must allow for
 * null. Nothing in this class works out one field from another or reads the status codes. Both
 * status and orderStatus exist as separate fields, and each one is set on its own.
 */
package com.syvono.app.huawei2.bean;

/**
 * An order as the server lists it; status "0" is unpaid and "4" shipped.
 */
public class OrderModel {

    private String id;
    private String name;
    private String icon;
    private String price;
    private String num;
    private String size;
    /**
     * The field the class comment's codes describe; this class only stores it and never reads it.
     */
    private String status;
    /**
     * A separate field from status; setting one never changes the other.
     */
    private String orderStatus;
    private String amount;
    private String phone;
    private String receiver;
    private String address;
    private String orderNo;
    private String freight;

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getFreight() {
        return freight;
    }

    public void setFreight(String freight) {
        this.freight = freight;
    }
}
