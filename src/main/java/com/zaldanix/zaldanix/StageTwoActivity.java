/*
 * Lets the user pick an expected due date, sends it to the server as stage 2, then either opens
 * InterestsActivity in the first-run flow or returns the date to the caller. The date field starts
 * from the "birthday" extra, and the OK handler will not continue while the field is empty.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

//预产期
public class StageTwoActivity extends BaseActivity {

    private LinearLayout linearLayout;
    private TextView textView;
    private String uid;
    /**
     * Request parameters for stage 2; "date_due" and "stage" are overwritten on each press.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    /**
     * Set from the "first" extra, false when absent; it decides where the OK handler goes after
     * posting.
     */
    private Boolean first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_two);

        linearLayout = (LinearLayout) findViewById(R.id.id_select_date);
        textView = (TextView) findViewById(R.id.id_period);
        uid = User.uid(this);

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.showDialog(StageTwoActivity.this, textView, 0, 10);
            }
        });
        first = getIntent().getBooleanExtra("first", false);

        // The "birthday" extra prefills the due date field; if the extra is missing, the field
        // starts blank and OK shows a toast until a date is picked.
        String obirthday = getIntent().getStringExtra("birthday");
        textView.setText(obirthday);

        Button okBtn = (Button) findViewById(R.id.id_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String birthday = textView.getText().toString();
                if ("".equals(birthday)) {
                    ToolUntils.showToast(StageTwoActivity.this, "请选择预产期");
                } else {
                    // The post is asynchronous, so the activity finishes right after it without
                    // waiting for the server.
                    myMap.put("date_due", birthday);
                    myMap.put("stage", 2);
                    postrequest(Config.stage, myMap);

                    if(first){
                        Intent interests = new Intent(StageTwoActivity.this, InterestsActivity.class);
                        startActivity(interests);
                        finish();
                    }else {
                        Intent intent = new Intent();
                        // Returned under "pre_birthday", in the same text form the field shows.
                        intent.putExtra("pre_birthday",birthday);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }

            }
        });
    }

    /**
     * Adds appid, appkey and uid, then each entry of map, and posts them to url; a JSON success
     * reply only has its "code" field read.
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


    private void initEvent() {
    }
}
