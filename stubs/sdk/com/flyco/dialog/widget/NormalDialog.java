// Stand-in for FlycoDialog's com.flyco.dialog.widget.NormalDialog (not served by any registry):
// the app uses it only as the type argument of DatePickDialog's superclass.
package com.flyco.dialog.widget;

import android.content.Context;

import com.flyco.dialog.widget.internal.BaseAlertDialog;

public abstract class NormalDialog extends BaseAlertDialog<NormalDialog> {
    public NormalDialog(Context context) {
        super(context);
    }
}
