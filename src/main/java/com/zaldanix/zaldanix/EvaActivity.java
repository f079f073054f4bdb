/*
 * Lets the user write a comment and posts it to Config.eva_add together with the uid and the
 * "acid" extra. The button handler submitComment rejects empty text, fills myMap and passes it to
 * postrequest. postrequest adds appid and appkey and sends an asynchronous post. One reusable
 * AlertDialog.Builder reports the JSON reply. Code 1 gives a success dialog whose button sends
 * message 101 to ActiveCommentFragment.commentHandler and closes the screen. Any other code gives
 * a failure dialog whose button does nothing but close the dialog.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.fragment.ActiveCommentFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论主页内的评论输入页面
 */
public class EvaActivity extends Activity {

    private EditText editText;
    private AlertDialog.Builder builder;
    private String uid;
    /**
     * Reused between submissions; each submit overwrites the same three keys.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();
    private String URL = Config.eva_add;
    private String acid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eva);

        // An empty uid opens the login screen, but this activity stays open; submitComment reads
        // the uid again.
        uid = User.uid(this);
        if ("".equals(uid)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");

        editText = (EditText) findViewById(R.id.comment_content);

        // Replaces the "" default; getStringExtra gives null when the launching intent has no
        // "acid" extra.
        acid = getIntent().getStringExtra("acid");
    }

    /**
     * Called from the layout with the clicked View. Only an exactly empty string is rejected, so
     * text made only of spaces is still sent.
     */
    public void submitComment(View v) {
        String content = editText.getText().toString();
        if ("".equals(content)) {
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // Read again: the user may have logged in since onCreate.
            uid = User.uid(this);
            myMap.put("uid", uid);
            myMap.put("acid", acid);
            myMap.put("content", content);
            postrequest(URL, myMap);
        }
    }

    private void postrequest(String url, Map<String, Object> map) {
        // AsyncHttpClient returns at once, and the handler runs later when the reply arrives.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        // Only onSuccess is overridden, so a failed request brings up no dialog.
        client.post(url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // getInt throws JSONException when "code" is missing or not a number,
                            // and the catch then shows no dialog.
                            if (response.getInt("code") == 1) {
                                // builder keeps its message and button between replies, so each
                                // reply sets both again before show builds a new dialog.
                                builder.setMessage("评论成功");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActiveCommentFragment.commentHandler.sendEmptyMessage(101);
                                        finish();
                                    }
                                });
                            } else {
                                builder.setMessage("评论失败");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                            }
                            builder.show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
