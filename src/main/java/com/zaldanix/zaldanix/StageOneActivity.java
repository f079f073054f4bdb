/*
 * Collects the start date of the last period, the period length and the average cycle length,
 * sends them to the server as stage 1, and works out a fertile window from them. onCreate fills
 * the three fields from intent extras and wires each row to a ViewUtil picker. The OK button runs
 * count(), which validates the fields in order, posts them through postrequest() without waiting
 * for a reply, and then derives the window with isNextPeriod(). When the "first" extra is set, the
 * flow moves on to InterestsActivity; otherwise the window goes back to the caller as the "day1"
 * and "day2" result extras.
 */
package com.zaldanix.zaldanix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.custom.ViewUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 月经期选择
 */
public class StageOneActivity extends BaseActivity {

    /**
     * Shows the chosen period start date; count() parses it with the pattern yyyy-MM-dd.
     */
    private TextView periodTextView;
    private TextView durationTextView;
    /**
     * Average cycle length; count() turns it into an int number of days with Integer.valueOf, so
     * it must hold only digits when OK is pressed.
     */
    private TextView avgTextView;
    private LinearLayout dateLayout, duration_select, avg_select;
    /**
     * Holds the date picked in showDialog(); it is set when that dialog opens and again on every
     * change.
     */
    private Calendar calendar;
    private String uid;
    /**
     * Parameters for the stage request, kept across presses so that each press overwrites the same
     * keys. ConcurrentHashMap refuses null values, and every value put here comes from
     * getText().toString() or a constant.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    /**
     * Set from the "first" extra, false when absent; count() uses it to choose between opening
     * InterestsActivity and returning a result.
     */
    private Boolean first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_one);

        periodTextView = (TextView) findViewById(R.id.id_period);
        durationTextView = (TextView) findViewById(R.id.id_duration);
        avgTextView = (TextView) findViewById(R.id.id_avg);
        uid = User.uid(this);
        dateLayout = (LinearLayout) findViewById(R.id.id_select_date);
        duration_select = (LinearLayout) findViewById(R.id.id_duration_select);
        avg_select = (LinearLayout) findViewById(R.id.id_select_avg);
        Intent intent = getIntent();
        // These extras prefill the fields; when one is missing, its field starts blank and count()
        // asks the user for it.
        String oprevDate = intent.getStringExtra("prevDate");
        String operiod = intent.getStringExtra("period");
        String operiod_av = intent.getStringExtra("period_av");
        periodTextView.setText(oprevDate);
        durationTextView.setText(operiod);
        avgTextView.setText(operiod_av);

        // Label arrays for the two number pickers; the last argument passed to
        // ViewUtil.showNumDialog below matches each array's first value, 20 and 1.
        final String[] durationDays = getArray(14, "天", 1);
        final String[] cycleDays = getArray(45, "天", 20);
        avg_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.showNumDialog(StageOneActivity.this, avgTextView, cycleDays, 20);
            }
        });
        duration_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.showNumDialog(StageOneActivity.this, durationTextView, durationDays, 1);
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.showDialog(StageOneActivity.this, periodTextView, 1, 1);
            }
        });

        final Button okBtn = (Button) findViewById(R.id.id_ok);
        first = getIntent().getBooleanExtra("first", false);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                count();
            }
        });
    }

    /**
     * Posts appid, appkey and uid, followed by every entry of map, to url. The call is
     * asynchronous and returns at once. The only handler is for a JSON success reply, which reads
     * "code" and does nothing further, so callers carry on whatever the outcome.
     */
    private void postrequest(String url, Map<String, Object> map) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("appid", Config.appid);
        requestParams.put("appkey", Config.appkey);
        requestParams.put("uid", uid);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            requestParams.put(e.getKey(), e.getValue());
        }
        client.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs when OK is pressed. It checks the start date, then the average cycle, then the
     * duration, and shows a toast and stops at the first empty one; only when all three are filled
     * does it post them and compute the window.
     */
    private void count() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cd = Calendar.getInstance();
        final String prevDate = periodTextView.getText().toString();
        if ("".equals(prevDate)) {
            ToolUntils.showToast(this, "请选择经期开始日期");
        } else {
            final String period_av = avgTextView.getText().toString();
            if ("".equals(avgTextView.getText().toString())) {
                ToolUntils.showToast(this, "请选择平均周期长度");
            } else {
                final String period = durationTextView.getText().toString();
                if ("".equals(period)) {
                    ToolUntils.showToast(this, "请选择平均周期长度");
                } else {
                    myMap.put("last",prevDate);
                    myMap.put("period_av", period_av);
                    myMap.put("period", period);
                    myMap.put("stage", 1);
                    // The request goes out before the date arithmetic, and the activity finishes
                    // without waiting for its reply.
                    postrequest(Config.stage, myMap);
                    int avgDate = Integer.valueOf(period_av);
                    // Counting in days from the period start S with a 28-day cycle: the next
                    // period falls at S+28, ovulation 14 days before it at S+14, and the end of
                    // the fertile window 4 days later at S+18.
                    Date date = new Date(ToolUntils.date2TimeStamp(prevDate, "yyyy-MM-dd"));
                    cd.setTime(date);
                    cd.add(Calendar.DATE, avgDate);
                    Date nextPDay = new Date(cd.getTime().getTime());
                    cd.setTime(nextPDay);
                    cd.add(Calendar.DATE, -14);
                    Date ovuDay = new Date(cd.getTime().getTime());
                    cd.setTime(ovuDay);
                    cd.add(Calendar.DATE, 4);
                    // isNextPeriod keeps day 18 if it is not before now, else moves it on to day
                    // 46, or a later 28-day step, whichever is the first not before now.
                    Date day2 = new Date(isNextPeriod(cd.getTime().getTime(), avgDate));
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(day2);
                    String day2_now = sdf.format(cal.getTime().getTime());//易孕期结束时间
                    // The window spans ten calendar days, because the start is 9 days before the
                    // end; an end at S+18 gives a start at S+9.
                    cal.add(Calendar.DATE, -9);
                    String day1_now = sdf.format(cal.getTime().getTime());//易孕期开始时间

                    if(first){
                        Intent interests = new Intent(this, InterestsActivity.class);
                        startActivity(interests);
                        finish();
                    }else {
                        // The caller receives both window dates as yyyy-MM-dd strings.
                        Intent intent = new Intent();
                        intent.putExtra("day1", day1_now);
                        intent.putExtra("day2", day2_now);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                }
            }
        }
    }

    /**
     * Returns beginTimes plus the smallest number of whole cycles, possibly none, that reaches the
     * current time or later. avgDate must be positive; with 0 the loop never ends once beginTimes
     * is in the past.
     */
    public long isNextPeriod(long beginTimes, long avgDate) {
        // avgDate is a long, so the product is computed in long arithmetic; a 28-day cycle is
        // 2,419,200,000 ms, which is above the int maximum.
        long avgTimes = avgDate * 60 * 60 * 24 * 1000;
        long nextPTimes = beginTimes;
        while (nextPTimes < System.currentTimeMillis()) {
            nextPTimes = nextPTimes + avgTimes;
        }
        return nextPTimes; //将不小于当前的日期返回
    }

    /**
     * Builds length labels that count up from num, each followed by str; getArray(14, "天", 1)
     * gives 1天 through 14天, and getArray(45, "天", 20) gives 20天 through 64天.
     */
    private String[] getArray(int length, String str, int num) {
        String[] strArray = new String[length];
        for (int i = 0; i < strArray.length; i++) {
            strArray[i] = i + num + str;
        }
        return strArray;
    }

    /**
     * A dialog with a NumberPicker from 1 to 7; pressing 完成 writes the bare number into the
     * duration field, and 取消 just closes it.
     */
    private void showNumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择时长");
        View view = getLayoutInflater().inflate(R.layout.dialog_number, null);
        builder.setView(view);
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.id_numberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(7);

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                durationTextView.setText(numberPicker.getValue() + "");
            }
        });
        builder.show();
    }

    /**
     * A date dialog that starts at today; its listener copies each change into the calendar field,
     * and 完成 writes that date into the period field in the yyyy年MM月dd日 pattern.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择日期");

        View view = getLayoutInflater().inflate(R.layout.dialog_datepick, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.id_date);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int monthOfYear = c.get(Calendar.MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // Reset each time the dialog opens, so a date from an earlier dialog is not kept when the
        // user confirms without changing anything.
        calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                periodTextView.setText(format.format(calendar.getTime()));
            }
        });
        builder.show();
    }
}
