/*
 * Builds a vertical list with one row per payment type and marks the row whose type equals
 * payType. A tap on a row hands its type number and label to the callback's onError, then closes
 * the popup.
 */
package com.syvono.app.huawei2.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.http.callback.ErrorCallback;

/**
 * Bottom popup to choose how to pay: 1 Alipay, 2 WeChat. The choice and its label go to the
 * callback, then the popup closes.
 */
public class PayWayDialog extends PopupWindow {

    public PayWayDialog(Context context, int mode, int payType, ErrorCallback callback) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(context.getColor(R.color.white));
        // The position in this array sets the type number, so reordering it changes which number
        // each option reports.
        int[] labels = {R.string.alipay, R.string.wechat_pay};
        for (int i = 0; i < labels.length; i++) {
            // Index 0 gives type 1 and index 1 gives type 2. A payType outside 1..2 marks no row
            // as chosen.
            final int type = i + 1;
            final String label = context.getString(labels[i]);
            TextView option = new TextView(context);
            option.setText(label);
            option.setGravity(Gravity.CENTER_VERTICAL);
            // A height of 48dp converted to pixels; at density 3 that is 144px.
            option.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
            option.setCompoundDrawablesWithIntrinsicBounds(type == payType ? R.mipmap.choose : R.mipmap.choose2, 0, 0, 0);
            option.setOnClickListener(view -> {
                callback.onError(type, label);
                dismiss();
            });
            content.addView(option);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background, here transparent, lets a PopupWindow respond to outside touches
        // and close.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // Focusable so the popup takes key events and the back key closes it.
        setFocusable(true);
    }
}
