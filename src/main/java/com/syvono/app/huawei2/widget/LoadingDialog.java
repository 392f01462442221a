package com.syvono.app.huawei2.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.syvono.app.huawei2.R;

/**
 * A spinner over the page while a request runs; back closes it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(new ProgressBar(context));
    }

    public void showLoading() {
        if (!isShowing()) {
            show();
        }
    }

    public void dismissLoading() {
        if (isShowing()) {
            dismiss();
        }
    }
}
