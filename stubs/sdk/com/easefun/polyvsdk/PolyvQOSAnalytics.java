// Stand-in for the Polyv SDK's com.easefun.polyvsdk.PolyvQOSAnalytics (not served by any registry):
// IjkUtil reports local-file errors through error(...); here the report is only logged.
package com.easefun.polyvsdk;

import android.util.Log;

public class PolyvQOSAnalytics {
    private static final String TAG = "PolyvQOSAnalytics";

    public static void error(String pid, String vid, String type, String s1, String s2, String s3,
                             String s4, String param, String detail) {
        Log.e(TAG, "pid=" + pid + " vid=" + vid + " type=" + type + " param=" + param + " detail=" + detail);
    }
}
