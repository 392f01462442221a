package com.syvono.app.huawei2;

import android.content.ContextWrapper;

/**
 * Always reports the window as focused to the Unity player.
 */
public class UnityPlayer extends com.unity3d.player.UnityPlayer {

	public UnityPlayer(ContextWrapper contextWrapper) {
		super(contextWrapper);
	}

	@Override
	public void windowFocusChanged(boolean hasFocus) {
		super.windowFocusChanged(true);
	}

}
