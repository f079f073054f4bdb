package com.zaldanix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Small helpers shared by the screens.
 */
public class ToolUntils {

    //加载遮罩，由调用者show()
    public static CustomProgressDialog mask(Context context) {
        return new CustomProgressDialog(context, null);
    }

    public static CustomProgressDialog mask(Context context, String msg) {
        return new CustomProgressDialog(context, msg);
    }

    //隐藏软键盘
    public static void closeBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    //11位，1开头
    public static boolean checkMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    //一个按钮的提示框
    public static AlertDialog createNormalDialog(Context context, String title, String message, String buttonText,
                                                 DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText, listener).create();
    }

    //确定/取消两个按钮的提示框
    public static AlertDialog createConfirmDialog(Context context, String title, String message,
                                                  DialogInterface.OnClickListener positive,
                                                  DialogInterface.OnClickListener negative) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", positive).setNegativeButton("取消", negative).create();
    }

    /**
     * The type of the active network: 0 mobile, 1 WiFi (ConnectivityManager.TYPE_*), -1 offline.
     */
    public static int getConnectedType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return -1;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    //屏幕宽度除以比例，如1080/1.7=635
    public static int getHeight(Activity activity, float ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) Math.floor(dm.widthPixels / ratio);
    }

    /**
     * The height of all rows and dividers, so a ListView inside a scroll view shows every row.
     */
    public static int getListHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        if (listAdapter.getCount() > 1) {
            totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        }
        return totalHeight;
    }

    //用逗号连接，如"1,3,5"
    public static String listToString(List<String> list) {
        return TextUtils.join(",", list);
    }

    /**
     * A cache folder the camera and crop apps can write to: on external storage when mounted,
     * else in the app's own cache.
     */
    public static File getCacheDir(String name, Context context) {
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalCacheDir();
        }
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file path of a file: or content: Uri; "" when it has none.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = "";
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (index > -1 && cursor.getString(index) != null) {
                    path = cursor.getString(index);
                }
            }
            cursor.close();
        }
        return path;
    }

    //日期转毫秒，无法解析时返回0
    public static long date2TimeStamp(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String dateFormat(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The age at date of a yyyy-MM-dd birthday as "X岁Y月Z天", each field subtracted on its own
     * like StageThreeActivity.getAge; "" if birthday does not parse.
     */
    public static String getAge(Date date, String birthday) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int yearNow = cal.get(Calendar.YEAR);
            int monthNow = cal.get(Calendar.MONTH) + 1;
            int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
            int year = yearNow - cal.get(Calendar.YEAR);
            int month = monthNow - (cal.get(Calendar.MONTH) + 1);
            int day = dayOfMonthNow - cal.get(Calendar.DAY_OF_MONTH);
            return year + "岁" + month + "月" + day + "天";
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * The fertile window "MM月dd日-MM月dd日" from the last period start (yyyy-MM-dd) and the
     * average cycle length in days, as StageOneActivity.count() computes it: ovulation is 14 days
     * before the next period, the window ends 4 days after it, moved on by whole cycles (if
     * any are needed) to the first end not before now, and starts 9 days before its end.
     */
    public static String count(String prevDate, String period_av) {
        int avgDate = Integer.valueOf(period_av);
        Calendar cd = Calendar.getInstance();
        cd.setTime(new Date(date2TimeStamp(prevDate, "yyyy-MM-dd")));
        cd.add(Calendar.DATE, avgDate - 14 + 4);
        long avgTimes = avgDate * 24L * 60 * 60 * 1000;
        long end = cd.getTimeInMillis();
        while (end < System.currentTimeMillis()) {
            end = end + avgTimes;
        }
        cd.setTimeInMillis(end);
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        String day2 = sdf.format(cd.getTime());
        cd.add(Calendar.DATE, -9);
        return sdf.format(cd.getTime()) + "-" + day2;
    }
}
