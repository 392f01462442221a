/*
 * Receives the adapter position of a row the user clicked.
 */
package com.syvono.app.huawei2.listener;

public interface ClickListener {
    void onItemClick(int position);
}
