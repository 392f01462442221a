/*
 * Receives an Address after it is selected, saved or deleted, with one method per event.
 */
package com.syvono.app.huawei2.http.callback;

import com.syvono.app.huawei2.bean.Address;

public interface AddressCallback {
    void onAddressSelected(Address address);
    void onAddressSaved(Address address);
    void onAddressDeleted(Address address);
}
