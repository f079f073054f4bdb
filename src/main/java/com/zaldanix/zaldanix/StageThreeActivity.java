/*
 * Collects a baby's nickname, sex and birthday, sends them to the server as stage 3, then either
 * moves on to InterestsActivity or returns the values to the caller. onCreate wires the sex row to
 * showListDialog(), the date row to a ViewUtil date picker and the OK button to initEvent().
 * initEvent() validates the input, fills myMap and posts it through postrequest() without waiting
 * for the reply. getAge() turns the birthday into a string of years, months and days.
 */
package com.zaldanix.zaldanix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.custom.ViewUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StageThreeActivity extends BaseActivity {

    private LinearLayout dateLayout, sexLayout;
    private TextView dateTx, sexTx;
    private EditText editText;
    private String uid;
    /**
     * Request parameters for stage 3, reused on every press with the same keys.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    /**
     * Set from the "first" extra, false when absent; it chooses between opening InterestsActivity
     * and returning a result.
     */
    private Boolean first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_three);

        dateLayout = (LinearLayout) findViewById(R.id.id_select_date);
        sexLayout = (LinearLayout) findViewById(R.id.id_sex_select);
        dateTx = (TextView) findViewById(R.id.id_date);
        sexTx = (TextView) findViewById(R.id.id_sex);
        editText = (EditText) findViewById(R.id.id_baby_nick);
        uid = User.uid(this);

        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListDialog();
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.showDialog(StageThreeActivity.this, dateTx, -1, 0);
            }
        });

        first = getIntent().getBooleanExtra("first", false);

        Button okBtn = (Button) findViewById(R.id.id_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initEvent();
            }
        });
    }

    /**
     * Validates in this order: nickname present, nickname at most 20 characters, sex chosen,
     * birthday chosen. The first failure shows a toast and nothing is sent.
     */
    private void initEvent() {
        String nickname = editText.getText().toString();
        String sex = sexTx.getText().toString();
        String birthday = dateTx.getText().toString();
        // The birthday is parsed with the pattern yyyy-MM-dd and logged before any check runs.
        Date date = new Date(ToolUntils.date2TimeStamp(birthday, "yyyy-MM-dd"));
        Log.d("date123", date + "");
        if ("".equals(nickname)) {
            ToolUntils.showToast(this, "请填写昵称");
        } else if (nickname.length() > 20) {
            ToolUntils.showToast(this, "昵称过长");
        } else if ("".equals(sex)) {
            ToolUntils.showToast(this, "请选择性别");
        } else if ("".equals(birthday)) {
            ToolUntils.showToast(this, "请选择出生日期");
        } else {
            try {
                // getAge declares Exception, so the call sits in a try block; a failure is only
                // printed, and the save goes ahead.
                String now_age=getAge(new Date(), birthday);
            } catch (Exception e) {
                e.printStackTrace();
            }
            myMap.put("stage", 3);
            myMap.put("baby_name", nickname);
            int sexcode;
            // Sex is sent as a code: 男 gives 1, and any other text, including 女 from the list
            // dialog, gives 2.
            if ("男".equals(sex)) {
                sexcode = 1;
            } else {
                sexcode = 2;
            }
            myMap.put("baby_sex", sexcode);
            myMap.put("baby_birthday", birthday);
            postrequest(Config.stage, myMap);

            if(first){
                Intent interests = new Intent(this, InterestsActivity.class);
                startActivity(interests);
                finish();
            }else {
                Intent intent = new Intent();
                intent.putExtra("baby_nickname", nickname);
                intent.putExtra("baby_birthday", birthday);
                // The caller gets the sex as the displayed text, not as the numeric code sent to
                // the server.
                intent.putExtra("baby_sex", sex);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /**
     * Adds appid, appkey and uid, then every map entry, and posts them asynchronously to url; a
     * JSON success reply only has its "code" field read.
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
     * Subtracts the year, month and day fields of birthday from those of date one at a time, with
     * no borrowing between them, so a part can be negative: a date in month 3 and a birthday in
     * month 5 give -2 for the month. A birthday that does not match yyyy-MM-dd is printed and
     * leaves the result empty.
     */
    public String getAge(Date date, String birthday) throws Exception {
        String age="";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal= GregorianCalendar.getInstance();

        try{
            cal.setTime(date);
            int yearNow= cal.get(Calendar.YEAR);
            // Calendar months count from 0, hence the +1; because both months get it, their
            // difference does not change.
            int monthNow= cal.get(Calendar.MONTH)+1;
            int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
            cal.setTime(sdf.parse(birthday));
            int yearBirth = cal.get(Calendar.YEAR);
            int monthBirth = cal.get(Calendar.MONTH)+1;
            int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

            int year = yearNow-yearBirth;
            int month = monthNow-monthBirth;
            int day = dayOfMonthNow-dayOfMonthBirth;
            age=year+"岁"+month+"月"+day+"天";
        }
        catch (ParseException e){
            System.out.println(e);
        }
        return age;
    }
    /**
     * Lists 男 and 女; tapping one writes it into the sex field, and the list dialog closes.
     */
    public void showListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("性别：");
        final String[] items = new String[]{"男", "女"};
        //    设置一个列表选择项
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sexTx.setText(items[i]);
            }
        });
       builder.show();
    }
}
