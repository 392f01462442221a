/*
 * Lets a user reset their password by phone number. sendSmsVerifyCode posts the mobile number with
 * type "reset". On result code 100 it records the send time and starts a once-a-second countdown
 * that keeps the send-code view disabled for 60 seconds. reset validates the inputs in a fixed
 * order, posts mobile, code and password, and maps the result code to a toast. lastSendTime is
 * static, so every instance of this activity shares it. onDestroy drops pending handler messages
 * so the countdown stops with the activity.
 */
package com.syvono.app.huawei2.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

public class ResetPasswordWithPhoneActivtiy extends BaseActivity {

	private EditText phoneInput;
	private EditText verifyCodeInput;
	private EditText passwordInput;
	private TextView sendCodeView;
	private Button submitButton;
	private String mobile;

	// Counts down the resend delay once a code has been sent
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastSendTime < 60000) {
					sendCodeView.setEnabled(false);
					sendCodeView.setText(String.format(
							getString(R.string.verifycode_retry),
							60 - (currentTime - lastSendTime) / 1000));
					sendEmptyMessageDelayed(0, 1000);
				} else {
					sendCodeView.setEnabled(true);
					sendCodeView
							.setText(getString(R.string.create_account_send_validate));
				}
				break;
			default:
				break;
			}

		}

	};
	/**
	 * Stays 0 until the first send that returns code 100. The handler reads it on every tick.
	 */
	private static long lastSendTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_with_phone);
		phoneInput = findViewById(R.id.et_phone);
		verifyCodeInput = findViewById(R.id.et_verifyCode);
		passwordInput = findViewById(R.id.et_password);
		sendCodeView = findViewById(R.id.tv_verifyCode);
		submitButton = findViewById(R.id.btn_ok);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending message, so no tick runs against the views of a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);// 清除所有
	}

	/**
	 * 发送验证码
	 */
	public void sendSmsVerifyCode(View v) {
		// Stored in the field for the request below; reset re-reads the input itself rather than
		// relying on this value.
		mobile = phoneInput.getText().toString().trim();
		if (TextUtils.isEmpty(mobile)) {
			ToastUtil.showToast(this, R.string.input_mobile);
			phoneInput.requestFocus();
			return;
		}
		// Disables the tapped view so repeated taps don't send more requests while this one is
		// pending.
		v.setEnabled(false);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("mobile", mobile);
		params.put("type", "reset");
		HttpClient.getInstance().post("", params, new JsonResponseCallBack() {
			@Override
			public void onSuccess(JsonResponse response) {
				sendCodeView.setEnabled(true);
				if (response.getCode() == 100) {
					// The time is set before the first message, so the first tick computes close
					// to 60 seconds remaining.
					lastSendTime = System.currentTimeMillis();
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * 重置密码
	 */
	public void reset(View v) {
		String password = passwordInput.getText().toString().trim();
		String verifyCode = verifyCodeInput.getText().toString().trim();
		mobile = phoneInput.getText().toString().trim();
		// Checks run in order and the first failure shows its toast and returns. Only the code and
		// password checks also move focus and put the cursor at the end of the text.
		if (TextUtils.isEmpty(mobile)) {
			ToastUtil.showToast(this, R.string.input_mobile);
			return;
		}
		if (!InputValidator.isValidMobile(mobile)) {
			ToastUtil.showToast(this, R.string.mobile_error);
			return;
		}
		if (TextUtils.isEmpty(verifyCode)) {
			ToastUtil.showToast(this, R.string.input_verifyCode);
			return;
		}
		// The code must be exactly four characters; both shorter and longer codes are rejected
		// here.
		if (verifyCode.length() != 4) {
			verifyCodeInput.requestFocus();
			verifyCodeInput.setSelection(verifyCode.length());
			ToastUtil.showToast(this, R.string.validate_length_error);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showToast(this, R.string.input_password);
			return;
		}
		if (password.length() < 8) {
			passwordInput.requestFocus();
			passwordInput.setSelection(password.length());
			ToastUtil.showToast(this, R.string.password_length_error);
			return;
		}
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("mobile", mobile);
		params.put("verifyCode", verifyCode);

		params.put("password", password);
		// Disabled until the callback re-enables it, so a second tap can't submit twice.
		submitButton.setEnabled(false);
		HttpClient.getInstance().post("", params, new JsonResponseCallBack() {
			@Override
			public void onSuccess(JsonResponse response) {
				submitButton.setEnabled(true);
				// 100 shows success and closes the screen. 102 reports an unregistered account,
				// 103 a wrong code, and any other code a generic failure.
				switch (response.getCode()) {
				case 100:
					ToastUtil.showToast(ResetPasswordWithPhoneActivtiy.this,
							R.string.modify_success);
					finish();
					break;
				case 102:
					ToastUtil.showToast(ResetPasswordWithPhoneActivtiy.this,
							R.string.unregist_account);
					break;
				case 103:
					ToastUtil.showToast(ResetPasswordWithPhoneActivtiy.this,
							R.string.verifyCode_error);
					break;

				default:
					ToastUtil.showToast(ResetPasswordWithPhoneActivtiy.this,
							R.string.reset_failure);
					break;
				}
			}
		});
	}
}
