package com.zaldanix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user. The uid is kept in prefs "userinfo" under "uid"; "" means logged out.
 */
public class User {
    /**
     * The last uid read by uid(Context); some screens send this field directly.
     */
    public static String uid = "";

    public static String uid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        uid = sp.getString("uid", "");
        return uid;
    }
}
