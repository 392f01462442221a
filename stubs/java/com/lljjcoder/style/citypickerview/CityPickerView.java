/*
 * Stand-in for the city picker library's province-city-district picker (the library is not served
 * here): three wheels over the small region file city.json beside this class; confirm reports the
 * three levels shown, cancel reports nothing chosen.
 */
package com.lljjcoder.style.citypickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CityPickerView {

    private Context context;
    private JSONArray regions = new JSONArray();
    private CityConfig config = new CityConfig.Builder().build();
    private OnCityItemClickListener listener;

    public void init(Context context) {
        this.context = context;
        try (InputStream in = CityPickerView.class.getResourceAsStream("city.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            regions = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("city.json", e);
        }
    }

    public void setConfig(CityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    private List<JSONObject> provinces() {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < regions.length(); i++) {
            JSONObject province = regions.optJSONObject(i);
            if (config.isShowGAT() || !province.optBoolean("gat")) {
                list.add(province);
            }
        }
        return list;
    }

    private static String[] names(JSONArray array) {
        String[] names = new String[array.length()];
        for (int i = 0; i < names.length; i++) {
            Object item = array.opt(i);
            names[i] = item instanceof JSONObject ? ((JSONObject) item).optString("name") : String.valueOf(item);
        }
        return names;
    }

    private static void fill(NumberPicker picker, String[] values) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(0);
    }

    public void showCityPicker() {
        List<JSONObject> provinces = provinces();
        NumberPicker provincePicker = new NumberPicker(context);
        NumberPicker cityPicker = new NumberPicker(context);
        NumberPicker districtPicker = new NumberPicker(context);
        String[] provinceNames = new String[provinces.size()];
        for (int i = 0; i < provinceNames.length; i++) {
            provinceNames[i] = provinces.get(i).optString("name");
        }
        fill(provincePicker, provinceNames);
        Runnable fillDistricts = () -> fill(districtPicker, names(provinces.get(provincePicker.getValue())
                .optJSONArray("city").optJSONObject(cityPicker.getValue()).optJSONArray("area")));
        Runnable fillCities = () -> {
            fill(cityPicker, names(provinces.get(provincePicker.getValue()).optJSONArray("city")));
            fillDistricts.run();
        };
        fillCities.run();
        provincePicker.setOnValueChangedListener((picker, oldValue, newValue) -> fillCities.run());
        cityPicker.setOnValueChangedListener((picker, oldValue, newValue) -> fillDistricts.run());

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        for (NumberPicker picker : new NumberPicker[]{provincePicker, cityPicker, districtPicker}) {
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        new AlertDialog.Builder(context)
                .setView(wheels)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelected(new ProvinceBean(provinceNames[provincePicker.getValue()]),
                                new CityBean(cityPicker.getDisplayedValues()[cityPicker.getValue()]),
                                new DistrictBean(districtPicker.getDisplayedValues()[districtPicker.getValue()]));
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
