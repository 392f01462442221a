/*
 * Lets the user ask for a password reset using a single account field. reset() trims the input and
 * sorts it as empty, email, phone number or invalid. An email starts an HTTP post and waits for
 * the callback. A phone number opens ResetPasswordWithPhoneActivtiy, and the other cases show a
 * toast. createAccount opens CreateAccountActivity.
 */
package com.syvono.app.huawei2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.InputValidator;
import com.syvono.app.huawei2.utils.ToastUtil;

import java.util.Hashtable;

public class LoginActivity extends BaseActivity
{
    private EditText mAccountEdt;
    private TextView mForgotPasswordTv;

    /**
     * Button handler that opens the account-creation screen on top of this one.
     */
    public void createAccount(View view)
    {
        startActivity(new Intent(this, CreateAccountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mAccountEdt = findViewById(R.id.et_account);
        mForgotPasswordTv = findViewById(R.id.tv_forgot_password);
    }

    public void reset(View view)
    {
        String account = mAccountEdt.getText().toString().trim();

        int msgId;

        // The order of checks matters: emptiness first, and the email check runs before the
        // phone-number check.
        if (TextUtils.isEmpty(account))
        {
            msgId = R.string.input_acctount;
        }
        else if (InputValidator.isEmail(account))
        {
            // The tapped view stays disabled while the request is in flight, so repeated taps do
            // not send more posts.
            view.setEnabled(false);
            Hashtable<String, Object> param = new Hashtable<>();
            param.put("userEmail", account);
            HttpClient.getInstance().post("", param, new JsonResponseCallBack()
            {
                @Override
                public void onFailure(Throwable e)
                {
                    super.onFailure(e);

                    // After a network failure, mForgotPasswordTv is enabled again so the user can
                    // retry.
                    mForgotPasswordTv.setEnabled(true);
                }

                @Override
                public void onSuccess(JsonResponse response)
                {
                    // 100 is taken as success; any other code leaves the screen open to try again.
                    if (response.getCode() == 100)
                    {
                        ToastUtil.showToast(LoginActivity.this, R.string.reset_password_email_sended);
                        LoginActivity.this.finish();
                    }
                    else
                    {
                        ToastUtil.showToast(LoginActivity.this, R.string.reset_failure);
                        mForgotPasswordTv.setEnabled(true);
                    }
                }
            });

            // Returns early so the shared toast at the end is not shown while the request is
            // pending.
            return;
        }
        else if (InputValidator.isPhoneNumber(account))
        {
            // 手机号
            Intent intent = new Intent(this, ResetPasswordWithPhoneActivtiy.class);

            if (!TextUtils.isEmpty(account)) {
                // 手机号
                intent.putExtra("mobile", account);
            }

            startActivity(intent);

            return;
        }
        else
        {
            msgId = R.string.invilidate_acctount;
        }

        // Only the empty and the invalid cases reach this toast.
        ToastUtil.showToast(this, msgId);
    }
}
