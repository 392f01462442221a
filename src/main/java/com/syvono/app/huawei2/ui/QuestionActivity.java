/*
 * Displays the activity_question layout as its content when created, with no further state or
 * behavior.
 */
package com.syvono.app.huawei2.ui;

import android.os.Bundle;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;

/**
 * 显示常见问题
 */
public class QuestionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
    }
}
