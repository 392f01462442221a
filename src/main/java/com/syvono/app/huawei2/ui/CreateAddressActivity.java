/*
 * Form for adding or editing an address for the user id stored under "userId" in preferences. The
 * "fix" intent extra selects the mode. When it is non-empty, onCreate loads that address through
 * "address/findAddressById" to prefill the fields, and saving posts to "address/update"; otherwise
 * saving posts to "address/add". Province, city and area come either from that load or from the
 * city picker's selection callback and are held in fields. They are checked together with name,
 * phone and street before either request is sent. A save closes the screen with RESULT_OK only
 * when the server answers code 100.
 */
package com.syvono.app.huawei2.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.Address;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;
import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;
import com.lljjcoder.style.citypickerview.CityPickerView;

import java.util.Hashtable;

public class CreateAddressActivity extends BaseActivity implements View.OnClickListener {


    private TextView provinceText;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;

    /**
     * province, city and area are written by the picker callback or by loadAddress and read by
     * onClick, which refuses to save unless all three are non-empty.
     */
    private String province;
    private String city;
    private String area;
    /**
     * Id taken from the "fix" extra; null or empty means saving creates a new address instead of
     * updating.
     */
    private String addressId;
    private CityPickerView cityPicker;

    private void initCityPicker() {
        cityPicker = new CityPickerView();
        cityPicker.init(this);
        CityConfig cityConfig = new CityConfig.Builder().setShowGAT(true).build();
        cityPicker.setConfig(cityConfig);
        cityPicker.setOnCityItemClickListener(new OnCityItemClickListener() {
            @Override
            public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
                // Each level is overwritten only when the picker supplies it, so a null level
                // keeps the value from an earlier selection or from loadAddress.
                if (province != null) {
                    CreateAddressActivity.this.province = province.getName();
                }
                if (city != null) {
                    CreateAddressActivity.this.city = city.getName();
                }
                if (district != null) {
                    CreateAddressActivity.this.area = district.getName();
                }
                // This text is for display only; requests send the three fields, so this format
                // can change without affecting what is saved.
                provinceText.setText(CreateAddressActivity.this.province + "-" + CreateAddressActivity.this.city + "-" + CreateAddressActivity.this.area);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void loadAddress(String addressId) {
        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("userId", PreferenceUtil.getString(this, "userId", ""));
        parameters.put("id", addressId);
        HttpClient.getInstance().post("address/findAddressById", parameters, new JsonResponseCallBack() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);

            }

            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    String body = response.getBody();
                    // With code 100 but an empty body the form stays blank; fields are filled only
                    // when an address object comes back.
                    if (!TextUtils.isEmpty(body)) {
                        Address address = JSON.parseObject(body, Address.class);
                        nameInput.setText(address.getName());
                        phoneInput.setText(address.getPhone());
                        // Stored in the fields as well as shown, so saving without reopening the
                        // picker still passes the province, city and area check and sends the
                        // loaded values unchanged.
                        province = address.getProvince();
                        city = address.getCity();
                        area = address.getArea();
                        provinceText.setText(String.format("%s%s%s", address.getProvince(), address.getCity(), address.getArea()));
                        addressInput.setText(address.getStreet());
                    }
                }

            }
        });
    }

    public void addAddress(String phone, String name, String province, String city, String area, String street) {
        Hashtable<String, Object> parameters = new Hashtable<>();
        // Every address request carries the stored user id alongside its own fields.
        parameters.put("userId", PreferenceUtil.getString(this, "userId", ""));
        parameters.put("phone", phone);
        parameters.put("name", name);
        parameters.put("province", province);
        parameters.put("city", city);
        parameters.put("area", area);
        parameters.put("street", street);
        HttpClient.getInstance().post("address/add", parameters, new JsonResponseCallBack() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);

            }

            @Override
            public void onSuccess(JsonResponse response) {
                // Code 100 closes the screen with RESULT_OK; any other code shows an error toast
                // and keeps the form open for correction.
                if (response.getCode() == 100) {
                    ToastUtil.showToast(CreateAddressActivity.this, "添加成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showToast(CreateAddressActivity.this, "地址添加错误");
                }
            }
        });
    }

    public void updateAddress(String id, String phone, String name, String province, String city, String area, String street) {
        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("userId", PreferenceUtil.getString(this, "userId", ""));
        parameters.put("id", id);
        parameters.put("phone", phone);
        parameters.put("name", name);
        parameters.put("province", province);
        parameters.put("city", city);
        parameters.put("area", area);
        parameters.put("street", street);
        HttpClient.getInstance().post("address/update", parameters, new JsonResponseCallBack() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);

            }

            @Override
            public void onSuccess(JsonResponse response) {
                // Only code 100 closes the screen with RESULT_OK.
                if (response.getCode() == 100) {
                    ToastUtil.showToast(CreateAddressActivity.this, "修改成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Opens the picker configured in initCityPicker; the chosen province, city and district arrive
     * in its onSelected callback.
     */
    public void address(View view) {
        cityPicker.showCityPicker();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finish:
                // The checks use the raw, untrimmed text, so only a completely empty field is
                // rejected. They run in order and stop at the first missing value with its own
                // toast.
                String name = nameInput.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToast(this, R.string.tip_receiver);
                    return;
                }
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToast(this, R.string.tip_phone);
                    return;
                }
                String address = addressInput.getText().toString();
                if (TextUtils.isEmpty(address)) {
                    ToastUtil.showToast(this, R.string.tip_address);
                    return;
                }
                if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(area)) {
                    ToastUtil.showToast(this, R.string.tip_pca);
                    return;
                }
                // addressId from the "fix" extra decides the request: empty means add, otherwise
                // update that id.
                if (TextUtils.isEmpty(addressId)) {
                    addAddress(phone, name, province, city, area, address);
                } else {
                    updateAddress(addressId, phone, name, province, city, area, address);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_address);
        // The picker is built before provinceText is looked up. This works because provinceText is
        // only read inside the selection callback, which cannot run until the picker is shown.
        initCityPicker();
        provinceText = findViewById(R.id.tv_province);
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        addressInput = findViewById(R.id.et_address);
        findViewById(R.id.tv_finish).setOnClickListener(this);
        addressId = getIntent().getStringExtra("fix");
        if (!TextUtils.isEmpty(addressId)) {
            loadAddress(addressId);
        }
    }
}
