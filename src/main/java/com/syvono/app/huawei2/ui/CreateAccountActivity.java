/*
 * Signs the user in with a phone number and a four-digit SMS code. sendSmsVerifyCode posts the
 * number to "user/sendCode". On success it stamps the shared send time and starts
 * countdownHandler, which locks the number field and the code button and ticks once per second
 * until 60 seconds have passed. createAccount checks both fields and posts them to "user/login".
 * On code 100 it stores the returned user id under "userId" in preferences and finishes with
 * RESULT_OK.
 */
package com.syvono.app.huawei2.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.UserInfo;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.InputValidator;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;

import java.util.Hashtable;

public class CreateAccountActivity extends BaseActivity {


    /**
     * Static, so it outlives this activity instance: reopening the screen within 60 seconds of a
     * send resumes the countdown instead of allowing an immediate resend. It starts at 0, so the
     * first check finds far more than 60 seconds elapsed and leaves the controls enabled.
     */
    private static long lastSendTime;

    private EditText mobileInput;
    private TextView verifyCodeButton;
    private EditText verifyCodeInput;
    private ImageButton createAccountButton;
    private String phoneNumber;

    // Shows the resend countdown for 60 seconds after a code was sent, ticking once per second
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    long time = System.currentTimeMillis();
                    if (time - lastSendTime < 60000) {
                        mobileInput.setEnabled(false);
                        verifyCodeButton.setEnabled(false);
                        // Remaining seconds come from the real elapsed time rather than a
                        // decremented counter, so late ticks do not drift. For example, 12,500 ms
                        // after a send, 12,500 / 1000 is 12 by integer division and the button
                        // shows 48.
                        verifyCodeButton.setText(getString(R.string.verifycode_retry, 60 - (time - lastSendTime) / 1000));
                        // Reschedules itself each second; the loop ends only through the else
                        // branch or when onDestroy clears the queue.
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        mobileInput.setEnabled(true);
                        verifyCodeButton.setEnabled(true);
                        verifyCodeButton.setText(getString(R.string.create_account_send_validate));
                    }
                    break;
            }
        }
    };


    public void createAccount(View view) {
        String mobile = mobileInput.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            mobileInput.requestFocus();
            ToastUtil.showToast(this, R.string.input_mobile);
            return;
        }

        if (!InputValidator.isValidMobile(mobile)) {
            mobileInput.requestFocus();
            mobileInput.setSelection(mobile.length());
            ToastUtil.showToast(this, R.string.mobile_error);
            return;
        }

        String verifyCode = verifyCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            verifyCodeInput.requestFocus();
            ToastUtil.showToast(this, R.string.input_verifyCode);
            return;
        }

        // The trimmed code must be exactly four characters; its content is left for the server to
        // judge.
        if (verifyCode.length() != 4) {
            verifyCodeInput.requestFocus();
            verifyCodeInput.setSelection(verifyCode.length());
            ToastUtil.showToast(this, R.string.validate_length_error);
            return;
        }

        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("code", verifyCode);
        parameters.put("phone", mobile);
        // Disabled to block duplicate submissions while the request is in flight; both callbacks
        // re-enable createAccountButton, so a failed request or a non-100 reply lets the user try
        // again.
        view.setEnabled(false);

        HttpClient.getInstance().post("user/login", parameters, new JsonResponseCallBack() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                createAccountButton.setEnabled(true);
            }

            @Override
            public void onSuccess(JsonResponse response) {
                createAccountButton.setEnabled(true);
                // Only code 100 counts as a successful sign-in; any other code leaves the screen
                // open.
                if (response.getCode() == 100) {
                    UserInfo userInfo = JSON.parseObject(response.getBody(), UserInfo.class);
                    PreferenceUtil.putString(CreateAccountActivity.this, "userId", userInfo.getId());
                    ToastUtil.showToast(CreateAccountActivity.this, R.string.login_success);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    public void jump(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        verifyCodeButton = findViewById(R.id.tv_verifyCode);
        mobileInput = findViewById(R.id.et_mobile);
        verifyCodeInput = findViewById(R.id.et_verifyCode);
        createAccountButton = findViewById(R.id.btn_create_account);
        // Runs the countdown check once at start, so a send from an earlier instance that is still
        // under 60 seconds old keeps the controls locked.
        countdownHandler.sendEmptyMessage(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so the handler stops touching this activity's views after it is
        // destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
    }


    public void sendSmsVerifyCode(View view) {
        phoneNumber = mobileInput.getText().toString().trim();
        if (!InputValidator.isValidMobile(phoneNumber)) {
            ToastUtil.showToast(this, R.string.mobile_error);
            mobileInput.requestFocus();
            return;
        }

        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("phone", phoneNumber);
        view.setEnabled(false);
        HttpClient.getInstance().post("user/sendCode", parameters, new JsonResponseCallBack() {

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                verifyCodeButton.setEnabled(true);
            }

            @Override
            public void onSuccess(JsonResponse response) {

                // On success the button stays disabled and the countdown re-enables it after 60
                // seconds. On any other code it is re-enabled at once so the user can request
                // again.
                if (response.getCode() == 100) {
                    lastSendTime = System.currentTimeMillis();
                    CreateAccountActivity.this.countdownHandler.sendEmptyMessage(0);
                } else {
                    verifyCodeButton.setEnabled(true);
                    AppHelper.showToast("验证码错误");
                }
            }
        });
    }
}
