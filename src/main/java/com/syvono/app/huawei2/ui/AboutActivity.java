/*
 * Shows the about screen and opens ReliefActivity when the disclaimer text is tapped, passing
 * false to the BaseActivity helper.
 */
package com.syvono.app.huawei2.ui;

import android.os.Bundle;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.tv_disclaimer).setOnClickListener(view -> startActivity(ReliefActivity.class, false));
    }
}
