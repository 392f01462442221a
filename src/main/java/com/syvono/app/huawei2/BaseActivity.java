/*
 * Base screen that registers itself as the current context in AppHelper on resume and releases it
 * on stop. It adds navigation that can require login and redirects to account creation when no
 * "userId" is stored.
 */
package com.syvono.app.huawei2;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.syvono.app.huawei2.ui.CreateAccountActivity;
import com.syvono.app.huawei2.utils.PreferenceUtil;

import java.lang.ref.WeakReference;

public class BaseActivity extends Activity {

	/**
	 * Takes a View so it can be bound as a click handler; it just closes the screen.
	 */
	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// 当进入页面时，设置当前的Context
	@Override
	protected void onResume() {
		super.onResume();
		AppHelper.setCurrentContext(new WeakReference<ContextWrapper>(this));
	}

	// 当离开页面时，释放当前的Context
	@Override
	protected void onStop() {
		super.onStop();
		AppHelper.releaseContext(this);
	}

	protected void startActivity(Intent intent, boolean needLogin) {
		// When login is required and no user id is stored, the given intent is dropped along with
		// its extras, and account creation opens instead.
		if (needLogin && TextUtils.isEmpty(PreferenceUtil.getString(this, "userId", ""))) {
			startActivity(new Intent(this, CreateAccountActivity.class));
		} else {
			startActivity(intent);
		}
	}

	protected void startActivity(Class<?> clazz, boolean needLogin) {
		// Same login check as above, but only the target class is swapped, so a fresh intent is
		// built either way.
		if (needLogin && TextUtils.isEmpty(PreferenceUtil.getString(this, "userId", ""))) {
			clazz = CreateAccountActivity.class;
		}
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

}
