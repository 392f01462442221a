/*
 * Shows the shipping progress of a single order. onCreate reads orderId and icon from the
 * launching intent, loads the icon with Glide, and binds a vertical RecyclerView to logisticsItems
 * through LogisticsAdapter. It then calls loadLogistics, which posts the orderId to
 * order/getExpressInfo. On code 100 the body is parsed with fastjson into Logistics; the status
 * and express number fill the text views, and the entries are appended to the list before the
 * adapter is notified.
 */
package com.syvono.app.huawei2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.adapter.LogisticsAdapter;
import com.syvono.app.huawei2.bean.Logistics;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class LogisticsActivity extends BaseActivity
{
    private ImageView pictureView;
    private String orderId;
    private TextView waybillText;
    private TextView stateText;
    private LogisticsAdapter adapter;

    /**
     * The adapter holds this same list instance, so entries must be added to it in place and
     * followed by a notify call.
     */
    List<Logistics.DataBean> logisticsItems = new ArrayList<>();

    private void loadLogistics()
    {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("orderId", orderId);
        HttpClient.getInstance().post("order/getExpressInfo", params, new JsonResponseCallBack()
        {
            @Override
            public void onSuccess(JsonResponse response)
            {
                // Any code other than 100 leaves the status, waybill and list empty.
                if(response.getCode() == 100)
                {
                    Logistics logistics = JSON.parseObject(response.getBody(), Logistics.class);
                    List<Logistics.DataBean> data = logistics.getData();
                    stateText.setText(logistics.getStatus());
                    waybillText.setText(logistics.getExpressNo());
                    // Entries are appended rather than replaced; the only call is the one from
                    // onCreate, so the list starts empty.
                    logisticsItems.addAll(data);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                // A failure only goes to the base callback; the screen stays empty.
                super.onFailure(t);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistics);

        pictureView = findViewById(R.id.iv_pic);
        stateText = findViewById(R.id.state);
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        String icon = intent.getStringExtra("icon");
        Glide.with(this).load(icon).into(pictureView);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets the list itself, not a copy, so later addAll calls show up after
        // notifyDataSetChanged.
        adapter = new LogisticsAdapter(logisticsItems);
        list.setAdapter(adapter);
        stateText = findViewById(R.id.state);
        waybillText = findViewById(R.id.waybill_number);
        // Called last, because the response callback writes to the text views and the adapter set
        // up above.
        loadLogistics();
    }
}
