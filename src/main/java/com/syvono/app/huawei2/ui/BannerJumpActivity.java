/*
 * Shows a title and body text chosen by the "index" extra of the banner that was tapped.
 */
package com.syvono.app.huawei2.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.syvono.app.huawei2.BaseActivity;
import com.syvono.app.huawei2.R;

public class BannerJumpActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bannerjump);
		// A missing extra means 0; any value other than 0, 1 or 2 leaves both views untouched.
		int res = getIntent().getIntExtra("index",0);
		TextView iv = findViewById(R.id.iv_img);
		TextView tv = findViewById(R.id.tv_title);
		switch (res){
			case 0:
				tv.setText("3D打印定制生肖玩偶");
				iv.setText(R.string.banner_txt2);
				break;
			case 1:
				tv.setText("3D打印人像属于你的星座baby");
				iv.setText(R.string.banner_txt3);
				break;
			case 2:
				tv.setText("定制你的生肖宝宝");
				iv.setText(R.string.banner_txt1);
				break;
		}

	}

}
