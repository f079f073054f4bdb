/*
 * Runs a login by phone number and SMS code. The code button checks the number with
 * ToolUntils.checkMobile, posts it to Config.sendunlimit and starts a 60-second countdown that
 * keeps the button disabled. The login button posts the number, the typed code and source to
 * Config.nopassword. On reply code 1 it saves uid and uname in the "userinfo" preferences and then
 * either returns to the caller or opens the next screen. The "first" and "action" extras, read
 * once in onCreate, decide whether the browse link shows and where a successful login leads.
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
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Assigned only on a successful login, when the "userinfo" preferences are opened for writing.
     */
    private SharedPreferences sp;
    private EditText mobile_edit;
    private Button loginBtn;
    private Button check_code;
    private EditText captcha_edit;
    /**
     * From the "first" extra, default false; when true the browse link is visible and a successful
     * login opens StageActivity instead of MainActivity.
     */
    private Boolean first;
    /**
     * Built only after a successful login when action is not 1.
     */
    private Intent main;
    /**
     * Read from the "action" extra, default 0; any value other than 1 makes a successful login
     * open a new screen.
     */
    private int action;//进入登录框的方式，1为登录后直接返回

    /**
     * Sent as the "source" parameter with every login request; nothing in this class changes it.
     */
    private int source = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView textView = (TextView) findViewById(R.id.id_goto_register);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from registration returns here.
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mobile_edit = (EditText) findViewById(R.id.id_phone);
        loginBtn = (Button) findViewById(R.id.id_login);
        check_code = (Button) findViewById(R.id.id_check_code);
        captcha_edit = (EditText) findViewById(R.id.id_code);
        //获取验证码
        check_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobile_edit.getText().toString();
                boolean result = ToolUntils.checkMobile(mobile);
                // An invalid number only shows a toast: no request is sent and the countdown does
                // not start.
                if (result) {
                    //获取验证码
                    sendMessage(mobile);
                    // The countdown starts as soon as the request is queued, whatever the server
                    // replies, so the button stays locked for the full 60 s even after a failure
                    // toast.
                    timer.start();
                    check_code.setClickable(false);
                    // Both clickable and enabled are cleared here, and onFinish restores both.
                    check_code.setEnabled(false);
                } else {
                    Toast.makeText(LoginActivity.this, "非法的手机号码", Toast.LENGTH_SHORT).show();
                }

            }
        });
        Intent intent = getIntent();
        first = intent.getBooleanExtra("first", false);
        action = intent.getIntExtra("action",0);
        TextView lookBtn = (TextView) findViewById(R.id.id_look);
        // The browse link is shown only when the screen was opened with first set.
        if (first) {
            lookBtn.setVisibility(View.VISIBLE);
        } else {
            lookBtn.setVisibility(View.GONE);
        }
        lookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping login opens MainActivity with no "tab" extra, so it shows tab 0, and
                // closes this screen.
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //登录
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are sent exactly as typed; bad values come back as reply codes 3 or
                // 4.
                String mobile_str = mobile_edit.getText().toString();
                String code = captcha_edit.getText().toString();
                //发送请求
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("appid", Config.appid);
                params.put("appkey", Config.appkey);
                params.put("mobile", mobile_str);
                params.put("code", code);
                params.put("source", source);
                client.post(Config.nopassword, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // This int shadows the typed code string. 1 means success, 2 login
                            // failure, 3 invalid code, 4 bad parameters; any other value shows
                            // nothing.
                            int code = response.getInt("code");
                            if (code == 1) {
                                // If "data" lacks uid or uname, getString throws before commit, so
                                // nothing is saved and no screen change happens.
                                JSONObject jsonObject = response.getJSONObject("data");
                                //用户ID保存本地
                                sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("uid", jsonObject.getString("uid"));
                                editor.putString("uname", jsonObject.getString("uname"));
                                // commit writes synchronously, so the uid is stored before the
                                // next screen starts and reads it.
                                editor.commit();
                                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                // Action 1 just closes this screen, returning the user to whatever
                                // opened it.
                                if (action == 1){
                                    finish();
                                }else{
                                    if(first){
                                        main = new Intent(LoginActivity.this, StageActivity.class);
                                    }else{
                                        main = new Intent(LoginActivity.this, MainActivity.class);
                                        // Tab 3 makes MainActivity select its MineFragment tab.
                                        main.putExtra("tab", 3);
                                    }
                                    startActivity(main);
                                    finish();
                                }
                            } else if (code == 2) {
                                Toast.makeText(LoginActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                            } else if (code == 3) {
                                Toast.makeText(LoginActivity.this, "无效验证码", Toast.LENGTH_SHORT).show();
                            } else if (code == 4) {
                                Toast.makeText(LoginActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only printed; the user sees no message.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

     /*
    获取验证码的计时器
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
            check_code.setEnabled(true);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating the button after the activity is gone.
        timer.cancel();
    }


    //发送消息获取验证码
    private void sendMessage(String str) {
        // Only failure replies show a toast: 2 means sending failed and 4 an invalid number.
        // Success and other codes are silent, and the countdown is already running.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("mobile", str);
        client.post(Config.sendunlimit, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    if (code == 2) {
                        Toast.makeText(LoginActivity.this, "短信验证码获取失败，请重试", Toast.LENGTH_SHORT).show();
                    } else if (code == 4) {
                        Toast.makeText(LoginActivity.this, "非法的手机号码", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
