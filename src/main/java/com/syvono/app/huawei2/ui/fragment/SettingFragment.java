/*
 * Settings tab that wires six entries and a logout view to one click handler. Entries that need
 * login go through startPage, which opens CreateAccountActivity instead when the stored userId is
 * empty. Pages are launched with request code 40, and an OK result makes the logout view visible.
 * Logout clears the stored userId and hides the view. The update entry either runs AppUpdater on a
 * background thread or requests storage permissions with request code 1.
 */
package com.syvono.app.huawei2.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ui.AboutActivity;
import com.syvono.app.huawei2.ui.AddressManageActivity;
import com.syvono.app.huawei2.ui.CreateAccountActivity;
import com.syvono.app.huawei2.ui.OrderListActivity;
import com.syvono.app.huawei2.ui.QuestionActivity;
import com.syvono.app.huawei2.ui.ReliefActivity;
import com.syvono.app.huawei2.utils.AppUpdater;
import com.syvono.app.huawei2.utils.LogUtil;
import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;

public class SettingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Visible only while a userId is stored, or after a page launched with code 40 returns
	 * RESULT_OK.
	 */
	private View loginoutView;

	private void checkUpdatePermission() {
		boolean hasPermission = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		if (hasPermission) {
			LogUtil.logInfo("111", "mian-test");
			runUpdateCheck();
		} else {
			LogUtil.logInfo("111", "mian-requestPermissions");
			// The request goes through the activity, so its result reaches the activity's
			// permission callback. No update check starts from here.
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

		}
	}

	private void runUpdateCheck() {
		new Thread(() -> {
			// Looper.prepare gives this thread a message queue, which Android requires before a
			// Handler or Toast is created on it.
			Looper.prepare();
			AppUpdater app = new AppUpdater(getActivity(), code -> {
				// Code 2 exits the process, 7 shows the already-latest toast, and every other code
				// is ignored.
				switch (code) {
				case 2:
					System.exit(0);
					break;
				case 7:
					ToastUtil.showToast(getActivity(), "已经是最新版本啦");
					break;
				default:
					break;
				}
			});
			app.checkUpdate();

			// loop processes messages on this thread and does not return on its own, so the thread
			// keeps running after checkUpdate.
			Looper.loop();
		}).start();
	}

	protected void startPage(Class<?> pageClass, boolean needLogin) {
		Class<?> p = null;
		if (needLogin) {
			String userId = PreferenceUtil.getString(getActivity(), "userId", "");
			// An empty userId counts as logged out. For example, tapping the order list while
			// logged out opens CreateAccountActivity instead.
			if (TextUtils.isEmpty(userId)) {
				p = CreateAccountActivity.class;
			} else {
				p = pageClass;
			}
		} else {
			p = pageClass;
		}
		Intent intent = new Intent(getActivity(), p);
		// Every page uses code 40, so any page returning RESULT_OK, not only account creation,
		// shows the logout view.
		startActivityForResult(intent, 40);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 40 && resultCode == Activity.RESULT_OK) {
			loginoutView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_my_order:
			startPage(OrderListActivity.class, true);
			break;
		case R.id.tv_send_address:
			startPage(AddressManageActivity.class, true);
			break;
		case R.id.tv_after_sale_service:
			startPage(ReliefActivity.class, false);
			break;
		case R.id.tv_clause:
			startPage(QuestionActivity.class, false);
			break;
		case R.id.tv_about_us:
			startPage(AboutActivity.class, false);
			break;
		case R.id.iv_loginout:
			// Storing an empty userId is what startPage and onViewCreated treat as logged out.
			PreferenceUtil.putString(getActivity(), "userId", "");
			loginoutView.setVisibility(View.GONE);
			ToastUtil.showToast(getActivity(), "退出登录成功");
			break;
		case R.id.tv_update:
			checkUpdatePermission();
			break;
		default:
			break;
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.tv_my_order).setOnClickListener(this);
		view.findViewById(R.id.tv_send_address).setOnClickListener(this);
		view.findViewById(R.id.tv_after_sale_service).setOnClickListener(this);
		view.findViewById(R.id.tv_clause).setOnClickListener(this);
		view.findViewById(R.id.tv_about_us).setOnClickListener(this);
		view.findViewById(R.id.tv_update).setOnClickListener(this);
		loginoutView = view.findViewById(R.id.iv_loginout);
		loginoutView.setOnClickListener(this);
		// The initial visibility comes from the same preference that logout clears.
		String userId = PreferenceUtil.getString(getActivity(), "userId", "");
		if (TextUtils.isEmpty(userId)) {
			loginoutView.setVisibility(View.GONE);
		} else {
			loginoutView.setVisibility(View.VISIBLE);
		}
	}
}
