/*
 * Lets the user post a new topic to the circle whose ccid arrives in the launching intent.
 * onCreate reads that id and the stored uid and binds the title and content fields. submitTopic
 * checks that both fields are non-empty, then posts them with the app credentials to
 * Config.topicadd. The server's JSON code decides the outcome: 1 shows a dialog whose button
 * closes the screen, and any other value shows a dialog that leaves the form open for another try.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleTopicActivity extends Activity {

    /**
     * Circle id from the intent extra, sent unchanged with every post; it is null when the
     * launching intent did not supply the extra.
     */
    private String ccid;
    /**
     * Read once in onCreate; submitTopic sends this stored value rather than asking User again.
     */
    private String uid;
    private EditText title;
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_topic);
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        ccid = intent.getStringExtra("ccid");
        uid = User.uid(CircleTopicActivity.this);
        title = (EditText) findViewById(R.id.id_ct_title);
        content = (EditText) findViewById(R.id.id_ct_content);
    }
    /**
     * The tapped view is disabled before anything else so a second tap cannot send the same topic
     * twice while the request is running. Each validation failure or failed request turns it back
     * on.
     */
    public void submitTopic(final View view){
        view.setClickable(false);
        final String content_str = content.getText().toString();
        String title_str = title.getText().toString();
        // Only an exactly empty string is rejected, so a title made of spaces passes and is sent.
        if("".equals(title_str)){
            ToolUntils.showToast(CircleTopicActivity.this,"话题标题不能为空");
            view.setClickable(true);
        }else if("".equals(content_str)){
            ToolUntils.showToast(CircleTopicActivity.this,"话题内容不能为空");
            view.setClickable(true);
        }else{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("appid", Config.appid);
            params.put("appkey", Config.appkey);
            params.put("ccid",ccid);
            params.put("uid",uid);
            params.put("ct_title",title_str);
            params.put("ct_content",content_str);
            // The handler parses the reply as JSON; this onSuccess overload receives bodies that
            // parse to an object.
            client.post(Config.topicadd, params,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A missing or non-integer code throws JSONException, which is only
                        // printed, so no dialog appears in that case.
                        int code = response.getInt("code");
                        if (code == 1) {
                            // On success the dialog's button finishes this activity, returning to
                            // the screen that launched it.
                            ToolUntils.createNormalDialog(CircleTopicActivity.this,"提示","话题发布成功","确定",new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();

                        }else{
                            ToolUntils.createNormalDialog(CircleTopicActivity.this,"提示","话题发布失败","确定",new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                        }
                        view.setClickable(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ToolUntils.showToast(CircleTopicActivity.this,"话题发布失败");
                    view.setClickable(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Plain-text error bodies are forwarded to the JSON overload with a null body,
                    // so both kinds of failure show the same toast and re-enable the view.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

    }
}
