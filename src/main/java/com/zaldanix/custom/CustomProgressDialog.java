package com.zaldanix.custom;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading mask: a spinner with an optional message. Callers show it before a request and
 * dismiss it when the answer is in, so show() while showing and dismiss() while hidden do nothing.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context, String msg) {
        super(context);
        if (msg != null) {
            setMessage(msg);
        }
    }

    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }
}
