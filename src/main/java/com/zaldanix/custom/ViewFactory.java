/*
 * Creates a banner page ImageView that crops to fill its bounds; Glide loads the URL into it and
 * shows default_banner while loading and when loading fails.
 */
package com.zaldanix.custom;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zaldanix.zaldanix.R;

/**
 * Builds the pages of the banner pager.
 */
public class ViewFactory {

    public static ImageView getImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(url).placeholder(R.mipmap.default_banner).error(R.mipmap.default_banner).into(imageView);
        return imageView;
    }
}
