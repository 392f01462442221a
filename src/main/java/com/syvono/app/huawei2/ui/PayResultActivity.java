/*
 * Shows the payment result with three buttons. Back closes the screen, check order opens
 * MyOrderActivity with the orderId this screen was started with, and back home starts
 * MainActivity.
 */
package com.syvono.app.huawei2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.MainActivity;
import com.syvono.app.huawei2.R;

public class PayResultActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.ib_check_order).setOnClickListener(this);
        findViewById(R.id.ib_back_home).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;
        switch (view.getId()) {
            case R.id.back:
                finish();
                return;
            case R.id.ib_check_order:
                intent = new Intent(this, MyOrderActivity.class);
                intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
                break;
            case R.id.ib_back_home:
                intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the current task, so MainActivity
                // becomes its root and the order screens are removed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            default:
                break;
        }
        if(intent != null)startActivity(intent);
    }
}
