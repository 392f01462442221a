/*
 * Main screen with a bottom radio bar that switches between a home and a settings fragment inside
 * one container. The camera button opens the face reconstruction screen. Each fragment is created
 * on its first selection and then kept; later switches only hide and show it, so its state
 * survives tab changes.
 */
package com.syvono.app.huawei2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import com.syvono.app.huawei2.ui.LayaFaceReconstructActivity;
import com.syvono.app.huawei2.ui.fragment.HomeFragment;
import com.syvono.app.huawei2.ui.fragment.SettingFragment;
import com.syvono.app.huawei2.utils.LogUtil;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private Fragment              currentFragment;
	private Fragment              homeFragment;
	private Fragment              settingFragment;

	public void camera(View view) {

		startActivity(new Intent(this, LayaFaceReconstructActivity.class));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One transaction hides the previous tab and adds or shows the new one, so both changes
		// are committed together.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) {
			transaction.hide(currentFragment);
		}
		// Any other id, such as -1 when the group is cleared, only hides the current fragment and
		// leaves the container empty.
		switch (checkedId) {
			case R.id.rb_home:
				if (homeFragment == null) {
					homeFragment = new HomeFragment();
					transaction.add(R.id.fl, homeFragment);
				}
				currentFragment = homeFragment;
				transaction.show(homeFragment);
				break;
			case R.id.rb_setting:
				if (settingFragment == null) {
					settingFragment = new SettingFragment();
					transaction.add(R.id.fl, settingFragment);
				}
				currentFragment = settingFragment;
				transaction.show(settingFragment);
				break;
		}
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		RadioGroup rg = findViewById(R.id.radio_bar);
		// The listener must be set before the check below, because checking the home button is
		// what fires onCheckedChanged and adds the home fragment.
		rg.setOnCheckedChangeListener(this);
		rg.check(R.id.rb_home);
		// Screen metrics are read only so they can be logged.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LogUtil.logDebug("MainActivity", String.valueOf(dm));
	}

}
