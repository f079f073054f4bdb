// Stand-in for FlycoDialog's com.flyco.dialog.widget.internal.BaseAlertDialog (with the members of
// its BaseDialog that DatePickDialog uses; not served by any registry). On show, the content view
// is onCreateView(), the width is the screen width times widthScale, then setUiBeforShow() runs
// and the show animation plays on the content view.
package com.flyco.dialog.widget.internal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.flyco.animation.BaseAnimatorSet;

public abstract class BaseAlertDialog<T> extends Dialog {
    private float widthScale = 1;
    private BaseAnimatorSet showAnim;
    private View contentView;

    public BaseAlertDialog(Context context) {
        super(context);
    }

    public abstract View onCreateView();

    // Hook run after the content is set and before the dialog shows.
    public void setUiBeforShow() {
    }

    @SuppressWarnings("unchecked")
    public T widthScale(float widthScale) {
        this.widthScale = widthScale;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T showAnim(BaseAnimatorSet showAnim) {
        this.showAnim = showAnim;
        return (T) this;
    }

    protected int dp2px(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window, so the content view's own (rounded) background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView = onCreateView();
        setContentView(contentView);
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        setUiBeforShow();
    }

    @Override
    public void show() {
        super.show();
        if (showAnim != null) {
            showAnim.playOn(contentView);
        }
    }
}
