package com.zaldanix.custom;

import android.view.View;

/**
 * findViewById without the cast at the caller.
 */
public class ViewFindUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
