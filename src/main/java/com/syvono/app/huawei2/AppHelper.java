/*
 * Holds app-wide static state, chiefly a weak reference to whichever screen context is current, so
 * code without its own context can read preferences, send broadcasts and show toasts. Screens set
 * the reference when they resume and clear it when they stop. Each context-based helper does
 * nothing while no live context is held. It also offers a clock reading and a recursive file
 * delete.
 */
package com.syvono.app.huawei2;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import com.syvono.app.huawei2.utils.PreferenceUtil;
import com.syvono.app.huawei2.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public final class AppHelper {

	public static boolean orderPlaced = false;

	/**
	 * Weak, so a held screen can still be garbage collected; this may be null before the first
	 * set, or hold a cleared referent.
	 */
	private static WeakReference<ContextWrapper> currentContext;

	public static void setCurrentContext(WeakReference<ContextWrapper> context) {
		currentContext = context;
	}

	/**
	 * Clears only when the given context is the one held, so a screen stopping after a newer
	 * screen has resumed does not wipe the newer reference.
	 */
	public static void releaseContext(ContextWrapper context) {
		if (currentContext != null && currentContext.get() != null
				&& currentContext.get().equals(context)) {
			currentContext.clear();
		}
	}

	/**
	 * Login is judged only by a non-empty "userId" preference; with no live context this returns
	 * false even if an id is stored.
	 */
	public static boolean isLoggedIn() {
		return currentContext != null && currentContext.get() != null
				&& !TextUtils.isEmpty(PreferenceUtil.getString(currentContext.get(), "userId", ""));
	}

	public static void broadcast(Intent intent) {
		if (currentContext != null && currentContext.get() != null) {
			currentContext.get().sendBroadcast(intent);
		}
	}

	public static void showToast(String msg) {
		if (currentContext != null && currentContext.get() != null) {
			ToastUtil.showToast(currentContext.get(), msg);
		}
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Children are deleted before their directory, because deleting a directory that still has
	 * entries does not remove it; a plain file is deleted directly.
	 */
	public static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteRecursively(files[i]);
			}
		}
		file.delete();
	}

}
