package com.zaldanix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zaldanix.zaldanix.R;

/**
 * An ImageView that can show an image by its URL.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetImageForHttp(String url) {
        Glide.with(getContext()).load(url).placeholder(R.mipmap.default_banner).into(this);
    }
}
