// Stand-in for FlycoDialog's com.flyco.dialog.utils.CornerUtils (not served by any registry).
package com.flyco.dialog.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class CornerUtils {
    // A shape of one color with rounded corners (radius in px).
    public static Drawable cornerDrawable(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }
}
