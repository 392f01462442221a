/*
 * Lets the user pick a model size and a quantity for the file in the "shot" extra, shows the total
 * price, and passes the incoming extras with the size and count on to ConfirmOrderActivity. Sizes
 * come from the server and the first is selected when they arrive. Confirming requires login;
 * otherwise CreateAccountActivity opens and an OK return continues the order. The shot file is
 * deleted when the screen finishes, and a placed order closes the screen on resume.
 */
package com.syvono.app.huawei2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.adapter.SizeAdapter;
import com.syvono.app.huawei2.listener.ClickListener;
import com.syvono.app.huawei2.bean.Size;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.List;

public class Choose3DSizeActivity extends BaseActivity implements ClickListener {

    /**
     * Null until the sizes load, during which the total shows as zero.
     */
    private Size selectedSize;
    /**
     * Kept between 1 and 99 by add and minus.
     */
    private int count = 1;
    private SizeAdapter sizeAdapter;
    private EditText countEdit;
    private TextView totalPriceView;

    private void refreshPrice() {
        countEdit.setText(String.valueOf(count));
        double p = selectedSize != null ? selectedSize.getPrice() : 0.0;
        // Example: count 2 at price 12.5 gives 25.0, which setScale and the format turn into "¥
        // 25.00".
        BigDecimal bigDecimal = new BigDecimal(count * p);
        String toBePrice = String.format("¥ %s", bigDecimal.setScale(2, RoundingMode.HALF_DOWN));
        totalPriceView.setText(toBePrice);
    }

    private void confirm() {
        Intent intent = new Intent(this, ConfirmOrderActivity.class);
        intent.putExtra("shot", getIntent().getStringExtra("shot"));
        intent.putExtra("transform", getIntent().getStringExtra("transform"));
        intent.putExtra("body", getIntent().getStringExtra("body"));
        intent.putExtra("head", getIntent().getStringExtra("head"));
        intent.putExtra("name", getIntent().getStringExtra("name"));
        // Carries the whole Size object as an extra rather than only its id.
        intent.putExtra("size", selectedSize);
        intent.putExtra("num", count);
        startActivity(intent);
    }

    @Override
    public void onItemClick(int position) {
        selectedSize = sizeAdapter.getItem(position);
        refreshPrice();
    }

    public void add(View view) {
        count++;
        if (count > 99) {
            count = 99;
        }
        refreshPrice();
    }

    /**
     * A logged-out user goes to account creation under request code 0, and onActivityResult
     * resumes from there.
     */
    public void confirm(View view) {
        if (AppHelper.isLoggedIn()) {
            confirm();
        } else {
            Intent intent = new Intent(this, CreateAccountActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void minus(View view) {
        count--;
        if (count < 1) {
            count = 1;
        }
        refreshPrice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only if the account screen returned OK and the user is now logged in.
        if (requestCode == 0 && resultCode == RESULT_OK && AppHelper.isLoggedIn()) {
            confirm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_choose_3d_size);
        countEdit = findViewById(R.id.count);
        totalPriceView = findViewById(R.id.total_price);
        countEdit.setText(String.valueOf(count));
        RecyclerView list = findViewById(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(manager);
        sizeAdapter = new SizeAdapter(getIntent().getStringExtra("shot"));
        sizeAdapter.setOnItemClickListener(this);
        list.setAdapter(sizeAdapter);
        // Posts empty parameters; on code 100 the sizes fill the adapter and row 0 is selected so
        // a price shows at once.
        HttpClient.getInstance().post("model/findModelSize", new Hashtable(), new JsonResponseCallBack() {
            @Override
            public void onSuccess(JsonResponse response) {
                if (response.getCode() == 100) {
                    List<Size> sizes = JSON.parseArray(response.getBody(), Size.class);
                    sizeAdapter.setSizes(sizes);
                    onItemClick(0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept while the screen is only recreated, e.g. on rotation.
        if (isFinishing()) {
            // Deletes the file whose path the "shot" extra holds.
            File file = new File(getIntent().getStringExtra("shot"));
            file.delete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before finishing so the flag closes this screen once and does not carry over to
        // a later instance.
        if (AppHelper.orderPlaced) {
            AppHelper.orderPlaced = false;
            finish();
        }
    }
}
