/*
 * A holder for tracking data. The status and the waybill number sit at the top level, and the list
 * carries one DataBean per tracking entry.
 */
package com.syvono.app.huawei2.bean;

import java.util.List;

/**
 * The tracking of an order: its status, waybill number and entries, newest first.
 */
public class Logistics {

    private String status;
    private String expressNo;
    /**
     * Stays null when the answer has no entries, so callers must check it before iterating.
     */
    private List<DataBean> data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpressNo() {
        return expressNo;
    }

    public void setExpressNo(String expressNo) {
        this.expressNo = expressNo;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Static, so a JSON mapper can build entries without an outer Logistics instance.
     */
    public static class DataBean {
        private String context;
        /**
         * Kept as the raw time text; nothing here parses or orders it.
         */
        private String ftime;

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getFtime() {
            return ftime;
        }

        public void setFtime(String ftime) {
            this.ftime = ftime;
        }
    }
}
