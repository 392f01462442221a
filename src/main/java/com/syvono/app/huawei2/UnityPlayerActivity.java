/*
 * Hosts a Unity player. The player is created in onCreate, and the lifecycle, configuration,
 * memory, focus and input callbacks are forwarded to it. Context registration comes from
 * BaseActivity. Every other callback uses the player field set in onCreate, so none of them can
 * run before it.
 */
package com.syvono.app.huawei2;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class UnityPlayerActivity extends BaseActivity {
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE key events go straight to the player; the rest take normal
		// dispatch, which reaches onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window surface and pixel format are set before super.onCreate, ahead of any content
		// being attached.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
	}

	@Override
	protected void onDestroy() {
		// Ends the whole process when this screen is destroyed.
		System.exit(0);
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mUnityPlayer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mUnityPlayer.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the critical trim level counts as low memory for the player; other levels are
		// handled by super alone.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so getIntent returns the latest one; it is not passed to the
		// player.
		setIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The player subclass replaces hasFocus with true, so the player always sees the window as
		// focused.
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	/**
	 * Typed as the package's own subclass, which keeps focus forced on, not the library player
	 * class.
	 */
	protected com.syvono.app.huawei2.UnityPlayer mUnityPlayer;
}
