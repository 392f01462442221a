/*
 * Shows a toast centred on screen using the custom R.layout.toast view, with the text placed in
 * its R.id.tv TextView. Overloads without a duration default to LENGTH_SHORT.
 */
package com.syvono.app.huawei2.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvono.app.huawei2.R;

public class ToastUtil {
    /**
     * The int here is a string resource id, resolved by TextView.setText(int); a plain number that
     * is no resource id throws Resources.NotFoundException rather than being shown.
     */
    public static void showToast(Context context, int text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int text, int duration) {
        Toast toast = new Toast(context);
        View v = View.inflate(context, R.layout.toast, null);
        TextView textView = v.findViewById(R.id.tv);
        textView.setText(text);
        toast.setView(v);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }


    public static void showToast(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        View v = View.inflate(context, R.layout.toast, null);
        TextView textView = v.findViewById(R.id.tv);
        textView.setText(text);
        toast.setView(v);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
