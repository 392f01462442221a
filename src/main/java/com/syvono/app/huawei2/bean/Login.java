/*
 * Sends a login request through HttpClient in one of two ways: with a third-party open id (tpType
 * 1 to 3), or with account, password and account type (any other tpType). The outcome comes back
 * only as LOGIN_SUCCESS or LOGIN_FAILURE app-wide broadcasts, never as a return value. The private
 * login(int) and the callback it creates call each other to count attempts. The Context passed to
 * a constructor is used when a successful result is stored.
 */
package com.syvono.app.huawei2.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.http.HttpClient;
import com.syvono.app.huawei2.http.callback.JsonResponseCallBack;
import com.syvono.app.huawei2.http.response.JsonResponse;
import com.syvono.app.huawei2.utils.Md5Util;
import com.syvono.app.huawei2.utils.PreferenceUtil;

import java.util.Hashtable;

public class Login {
	/**
	 * Attempts are counted from 1 and sent while the count is below this limit, so at most three
	 * requests go out. login(0) sends the first, login(1) and login(2) send one each after
	 * failures, and login(3) reaches 4 and broadcasts failure.
	 */
	private final int RETRY_COUNT_MAX = 4;
	
	public static final String SP_KEY_LOGIN = "login";
	public static final String KEY = "YOUR_SIGN_KEY";
	private String openId;
	private long openId_exprise_in;
	private int tpType;
	private String loginuser;
	private String loginpw;
	private String accountType;
	private Context context;
	
	public static final String LOGIN_SUCCESS = "loginSuccess";
	public static final String WX_LOGIN_SUCCESS = "wxLoginSuccess";
	public static final String LOGIN_FAILURE = "loginFailure";
	public static final String WX_LOGIN_FAILURE = "wxLoginFailure";
	public static final String LOGIN_INVALID = "loginInvalid";
	public static final String LOGIN_UNBIND = "loginUnbind";
	public static final String LOGOUT = "logout";
	
	public Login() {
	}
	
	/**
	 * 第三方登陆构造函数
	 */
	public Login( Context context,int tpType,String openId, long openId_exprise_in) {
		this.tpType = tpType;
		this.openId = openId;
		this.openId_exprise_in = openId_exprise_in;
		this.context = context;
	}
	/**
	 * 登陆构造函数
	 */
	public Login(Context context,String loginuser, String accountType) {
		this.tpType = 0;
		this.loginuser = loginuser;
		this.loginpw = loginpw;
		this.accountType = accountType;
		this.context = context;
	}
	
	 public void login()
	 {
		 login(0);
	 }
	 
	 public void logout()
	 {
		 
	 }
	 
	private void login(int retry) {
		final int COUNT = retry + 1;
		if(COUNT < RETRY_COUNT_MAX)
		{
			// Only tpType 1, 2 and 3 take the open id path; 0, negative or larger values use
			// account and password.
			if (tpType > 0 && tpType < 4) {
				// The open id is used only while fewer than 30 days (1000 * 24 * 60 * 60 * 30 =
				// 2,592,000,000 ms) have passed since openId_exprise_in, read as a millisecond
				// timestamp. Otherwise nothing is sent and nothing is broadcast.
				if (!TextUtils.isEmpty(this.openId) 
						//如果登陆已过期，不执行
						&& System.currentTimeMillis()-this.openId_exprise_in < (1000l*24*60*60*30)) {
					Hashtable<String, Object> params = new Hashtable<String, Object>();
					params.put("openUid", this.openId);
					params.put("tpType",tpType);
					// sign_openId is the MD5 of the open id with KEY appended, encoded as UTF-8.
					params.put("sign_openId", Md5Util
							.md5(this.openId + KEY, "UTF-8"));
					HttpClient.getInstance()
							.post("",params, callback(COUNT));
				}
			} else {
				if (!TextUtils.isEmpty(this.loginuser)
						&& !TextUtils.isEmpty(this.loginpw)) {
					Hashtable<String, Object> params = new Hashtable<String, Object>();
					params.put("account", this.loginuser);
					params.put("password", this.loginpw);
					params.put("accountType", this.accountType);
					HttpClient.getInstance()
							.post("",params, callback(COUNT));
				} else {
					// A missing account or password fails at once without sending a request.
					broadcastFailure();
				}
			}
		}
		else
		{
			broadcastFailure();
		}
	}

	/**
	 * Both login paths post to the same path: code 100 stores the user's id as "userId" and
	 * broadcasts success, another code broadcasts failure, and a network failure retries.
	 */
	private JsonResponseCallBack callback(final int COUNT) {
		return new JsonResponseCallBack() {

			@Override
			public void onFailure(Throwable arg0) {
				super.onFailure(arg0);
				login(COUNT);
			}

			@Override
			public void onSuccess(JsonResponse json) {
				if (json.getCode() == 100) {
					UserInfo userInfo = JSON.parseObject(json.getBody(), UserInfo.class);
					PreferenceUtil.putString(context, "userId", userInfo.getId());
					AppHelper.broadcast(new Intent(Login.LOGIN_SUCCESS));
				} else {
					broadcastFailure();
				}
			}
		};
	}

	private static void broadcastFailure() {
		Intent extra = new Intent(Login.LOGIN_FAILURE);
		// The extra carries the string resource id, an int, not the text itself, so receivers have
		// to resolve it.
		extra.putExtra("message",R.string.login_failure);
		AppHelper.broadcast(extra);
	}

	public String getAccountType() {
		return accountType;
	}

	public String getLoginpw() {
		return loginpw;
	}

	public String getLoginuser() {
		return loginuser;
	}

	public String getOpenId() {
		return openId;
	}

	public long getOpenId_exprise_in() {
		return openId_exprise_in;
	}

	public int getTpType() {
		return tpType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setLoginpw(String loginpw) {
		this.loginpw = loginpw;
	}

	public void setLoginuser(String loginuser) {
		this.loginuser = loginuser;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setOpenId_exprise_in(long openId_exprise_in) {
		this.openId_exprise_in = openId_exprise_in;
	}

	public void setTpType(int tpType) {
		this.tpType = tpType;
	}
}
