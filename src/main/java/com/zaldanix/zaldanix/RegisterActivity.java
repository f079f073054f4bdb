/*
 * Registers a new account by mobile number. The code button checks the number with
 * ToolUntils.checkMobile, asks the server for an SMS code through sendMessage, and starts a
 * 60-second countdown that keeps the button disabled. The register button posts the mobile,
 * password, entered code and a fixed source value to Config.signup. On code 1, the returned uid
 * and uname go into the "userinfo" preferences and MainActivity opens on tab 3; other codes show a
 * toast. The timer is shared by the click handler and onDestroy, which cancels it.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends Activity {

    private EditText mobile_edit, captcha_edit, password_edit;
    private Button registerBtn, check_code;
    private SharedPreferences sp;
    /**
     * Sent as the "source" field with every signup request; nothing here changes it.
     */
    private int source = 2;

    /**
     * Runs 60000 ms with one tick per 1000 ms. The label shows whole seconds left: 42500 ms left
     * displays 42秒后可重发, because integer division drops the fraction. onFinish restores the label
     * and makes the button clickable again.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            check_code.setText(millisUntilFinished / 1000 + "秒后可重发");
        }

        @Override
        public void onFinish() {
            check_code.setText("获取验证码");
            check_code.setClickable(true);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled here so no tick or finish callback touches check_code after the activity is
        // destroyed.
        timer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });


        mobile_edit = (EditText) findViewById(R.id.id_phone);
        password_edit = (EditText) findViewById(R.id.id_password);
        registerBtn = (Button) findViewById(R.id.id_register);
        check_code = (Button) findViewById(R.id.id_check_code);
        captcha_edit = (EditText) findViewById(R.id.id_code);
        check_code.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String mobile = mobile_edit.getText().toString();
                // The countdown starts and the button locks as soon as the request is posted,
                // whatever the SMS reply says; only onFinish unlocks it.
                if (ToolUntils.checkMobile(mobile)) {
                    sendMessage(mobile);
                    timer.start();
                    check_code.setClickable(false);
                } else {
                    Toast.makeText(RegisterActivity.this, "非法的手机号码", Toast.LENGTH_SHORT).show();
                }
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are not checked locally; the server validates them and answers with a
                // code.
                String mobile_str = mobile_edit.getText().toString();
                String code = captcha_edit.getText().toString();
                String password = password_edit.getText().toString();
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("appid", Config.appid);
                params.put("appkey", Config.appkey);
                params.put("mobile", mobile_str);
                params.put("password", password);
                params.put("code", code);
                params.put("source", source);
                client.post(Config.signup, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int code = response.getInt("code");
                            if (code == 1) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                // commit writes synchronously, so uid and uname are stored before
                                // MainActivity is started.
                                sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("uid", jsonObject.getString("uid"));
                                editor.putString("uname", jsonObject.getString("uname"));
                                editor.commit();
                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                intent.putExtra("tab", 3);
                                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                startActivity(intent);
                                finish();
                            } else if (code == 2) {
                                Toast.makeText(RegisterActivity.this, "注册失败，请重试", Toast.LENGTH_SHORT).show();

                            } else if (code == 3) {
                                Toast.makeText(RegisterActivity.this, "无效验证码", Toast.LENGTH_SHORT).show();
                            } else if (code == 4) {
                                Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                            } else if (code == 7) {
                                Toast.makeText(RegisterActivity.this, "该手机已注册过", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(RegisterActivity.this, "该手机已注册过", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }


    /**
     * Posts the number to Config.send. Only reply codes 2 and 4 give feedback; a successful send
     * or any other code is silent, and failed requests are not handled, so the countdown runs in
     * every case.
     */
    private void sendMessage(String str) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("mobile", str);
        client.post(Config.send, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    if (code == 2) {
                        Toast.makeText(RegisterActivity.this, "短信验证码获取失败，请重试", Toast.LENGTH_SHORT).show();
                    } else if (code == 4) {
                        Toast.makeText(RegisterActivity.this, "非法的手机号码", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


}
