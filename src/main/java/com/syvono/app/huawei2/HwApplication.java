/*
 * Application entry that sets up the FileDownloader library once at process start, before any
 * screen uses it.
 */
package com.syvono.app.huawei2;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class HwApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		//初始化Fdl
		FileDownloader.setup(this);
	}

}
