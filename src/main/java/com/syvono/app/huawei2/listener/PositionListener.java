/*
 * Callback that receives one int position as its result.
 */
package com.syvono.app.huawei2.listener;

public interface PositionListener {
    void onResult(int position);
}
