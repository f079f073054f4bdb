/*
 * Builds an alert-style dialog from the dialog_custom_base layout. onCreateView sets a 0.85 width
 * scale and a swing entry animation, and keeps the cancel and exit text views. It then gives the
 * inflated view a white background with 5dp rounded corners.
 */
package com.zaldanix.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.flyco.animation.Attention.Swing;
import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.NormalDialog;
import com.flyco.dialog.widget.internal.BaseAlertDialog;
import com.zaldanix.zaldanix.R;

public class DatePickDialog extends BaseAlertDialog<NormalDialog> {
    private TextView tv_exit;
    private TextView tv_cancel;
    private Context context;

    public DatePickDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateView() {
        widthScale(0.85f);
        showAnim(new Swing());

        View inflate = View.inflate(context, R.layout.dialog_custom_base, null);
        tv_cancel = ViewFindUtils.find(inflate, R.id.tv_cancel);
        tv_exit = ViewFindUtils.find(inflate, R.id.tv_exit);
        inflate.setBackgroundDrawable(CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(5)));
        return inflate;
    }

    @Override
    public void setUiBeforShow() {
        // Nothing extra is prepared here, so the view appears exactly as onCreateView built it.
        super.setUiBeforShow();
    }
}
