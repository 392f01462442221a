/*
 * Gates Android logging by a fixed logLevel: at 6, error (above 1), info (above 3) and debug
 * (above 4) all print; appending "" turns a null message into "null".
 */
package com.syvono.app.huawei2.utils;

import android.util.Log;

public class LogUtil {

    private static int logLevel = 6;
    public static void logError(String TAG, String message) {
        if (logLevel > 1) {
            Log.e(TAG, message + "");
        }
    }

    public static void logInfo(String TAG, String message) {
        if (logLevel > 3) {
            Log.i(TAG, message + "");
        }
    }

    public static void logDebug(String TAG, String message) {
        if (logLevel > 4) {
            Log.d(TAG, message + "");
        }
    }

}
