/*
 * Lists the stored user's addresses and lets the user set a default, delete, edit or add one. Each
 * server action posts the userId kept in preferences and, on code 100, replaces the adapter's list
 * with the addresses parsed from the response body. The adapter reports row actions through the
 * AddressCallback methods, and adding or editing opens CreateAddressActivity under request code
 * 0x8888, whose OK result reloads the list.
 */
package com.syvono.app.huawei2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.adapter.AddressAdapter;
import com.syvono.app.huawei2.adapter.TopSpaceDecoration;
import com.syvono.app.huawei2.bean.Address;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.AddressCallback;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AddressManageActivity extends BaseActivity implements View.OnClickListener, AddressCallback {

    private RecyclerView addressList;
    private AddressAdapter adapter;

    /**
     * Fetches from address/findAddress; failures go to the base callback, and an empty or missing
     * list keeps the rows already shown.
     */
    public void loadAddresses() {
        Hashtable<String, Object> paramMap = new Hashtable<>();
        // An absent userId is sent as an empty string instead of skipping the request.
        paramMap.put("userId", PreferenceUtil.getString(this, "userId", ""));
        HttpClient.getInstance().post("address/findAddress", paramMap, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    List<Address> addresses = JSON.parseArray(response.getBody(), Address.class);
                    if (addresses != null && addresses.size() > 0) {
                        adapter.setAddresses(addresses);
                    }
                }
            }
        });
    }

    /**
     * Choosing a row makes that address the default on the server.
     */
    @Override
    public void onAddressSelected(Address address) {
        setDefaultAddress(address.getId());
    }

    public void setDefaultAddress(String addressId) {
        Hashtable<String, Object> paramMap = new Hashtable<>();
        paramMap.put("userId", PreferenceUtil.getString(this, "userId", ""));
        paramMap.put("id", addressId);
        // The string "1" marks the address as default; the reply body is then parsed as the
        // updated list.
        paramMap.put("isDefault", "1");
        HttpClient.getInstance().post("address/update", paramMap, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    ToastUtil.showToast(AddressManageActivity.this, R.string.fix_ok);
                    List<Address> addresses = JSON.parseArray(response.getBody(), Address.class);
                    if (addresses != null && addresses.size() > 0) {
                        adapter.setAddresses(addresses);
                    }
                }
            }
        });
    }

    /**
     * Deletes the address on the server and shows the list the reply carries.
     */
    @Override
    public void onAddressDeleted(Address address) {
        Hashtable<String, Object> paramMap = new Hashtable<>();
        paramMap.put("userId", PreferenceUtil.getString(this, "userId", ""));
        paramMap.put("id", address.getId());
        HttpClient.getInstance().post("address/delete", paramMap, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    ToastUtil.showToast(AddressManageActivity.this, R.string.delete_ok);
                    List<Address> addresses = JSON.parseArray(response.getBody(), Address.class);
                    if (addresses != null && addresses.size() > 0) {
                        adapter.setAddresses(addresses);
                    }
                } else if (response.getCode() == 103) {
                    adapter.setAddresses(new ArrayList<>());
                    ToastUtil.showToast(AddressManageActivity.this, R.string.delete_ok);
                }
            }
        });
    }

    /**
     * Opens the editor with the address id in the "fix" extra.
     */
    @Override
    public void onAddressSaved(Address address) {
        Intent modify = new Intent(this, CreateAddressActivity.class);
        modify.putExtra("fix", address.getId());
        startActivityForResult(modify, 0x8888);
    }

    /**
     * Starts the editor with no "fix" extra, whereas the add button's click handler sends an empty
     * one; both use request code 0x8888.
     */
    public void createAddress(View view) {
        Intent create = new Intent(this, CreateAddressActivity.class);
        startActivityForResult(create, 0x8888);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result reloads, so backing out of the editor keeps the current list.
        if (resultCode == RESULT_OK && requestCode == 0x8888) {
            loadAddresses();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_new_address:
                Intent create = new Intent(this, CreateAddressActivity.class);
                create.putExtra("fix", "");
                startActivityForResult(create, 0x8888);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_manage);
        findViewById(R.id.tv_add_new_address).setOnClickListener(this);
        addressList = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        addressList.setLayoutManager(layoutManager);
        // Adding 0.5 before the cast rounds the dimension to the nearest pixel, e.g. 15.6 becomes
        // 16 rather than 15.
        addressList.addItemDecoration(new TopSpaceDecoration((int) (getResources().getDimension(R.dimen.common_left_margin) + 0.5f)));
        adapter = new AddressAdapter(this);
        addressList.setAdapter(adapter);
        // Runs after the adapter is set, which the response callbacks rely on.
        loadAddresses();
    }
}
