/*
 * Collects a star rating and a text evaluation and posts them together with the user id and the
 * app credentials. The launching intent carries cr_id, pf_id or both. onCreate chooses URL_PRO
 * when cr_id is absent and URL when only pf_id is absent, and submitComment sends the present id
 * under its own key. postrequest copies the shared map into request parameters and shows the
 * server's result through the builder made in onCreate; on code 1 the dialog's button closes the
 * screen.
 */
package com.zaldanix.zaldanix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFormActivity extends BaseActivity{
    private RatingBar ratingBar;
    private EditText editText;
    private String cr_id = "",pf_id = "";
    private String uid = "";
    private AlertDialog.Builder builder;
    /**
     * Holds the request fields between calls. Because it is a field, a key set by one submission
     * stays in it for the next, and putting the same key again overwrites the old value.
     */
    private Map<String,Object> myMap = new ConcurrentHashMap<String,Object>();
    private String URL = Config.classeva_add;
    private String URL_PRO = Config.proeva_add;
    private String form_url ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_form);
        uid = User.uid(CommentFormActivity.this);
        // An empty uid opens the login screen on top without finishing this one, so the form is
        // still there when the user comes back.
        if("".equals(uid)){
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
        }

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取cr_id和pf_id
        Intent intent = getIntent();
        cr_id = intent.getStringExtra("cr_id");
        pf_id = intent.getStringExtra("pf_id");
        // Only one of the two branches can set form_url; when both extras are present, neither
        // branch runs.
        if(cr_id==null){
            form_url = URL_PRO;
        }
        else if(pf_id == null){
            form_url = URL;
        }

        //获取评分和评论输入框
        ratingBar = (RatingBar) findViewById(R.id.flexibleRatingBar);
        editText = (EditText) findViewById(R.id.id_comment_content);
        builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
    }

    public void submitComment(View v){
        // The rating is cast to an int, so 3.5 stars is sent as 3, and anything under one star
        // becomes 0 and is rejected just below.
        int score = (int) ratingBar.getRating();
        String content = editText.getText().toString();
        if(score==0){
            ToolUntils.showToast(getApplicationContext(),"请先评分");
        }else if ("".equals(content)) {
            Toast.makeText(CommentFormActivity.this,"评论内容不能为空",
                    Toast.LENGTH_SHORT).show();
        } else {
            if(cr_id==null){
                myMap.put("pf_id",pf_id);
            }else if(pf_id==null){
                myMap.put("cr_id",cr_id);
            }
            // Read again: the user may have logged in since onCreate.
            uid = User.uid(CommentFormActivity.this);
            myMap.put("uid",uid);
            myMap.put("score",score);
            myMap.put("content",content);
            postrequest(form_url,myMap);
        }
    }
    private void postrequest(String url, Map<String,Object> map){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        // Each map entry becomes one request parameter alongside the two credentials.
        for(Map.Entry<String, Object> e : map.entrySet()){
            params.put(e.getKey(),e.getValue());
        }
        client.post(url, params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    if(code==1){
                        // The same builder is reused for every result, so setMessage and
                        // setPositiveButton replace whatever an earlier submission set.
                        builder.setMessage("评论成功");
                        builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }else {
                        builder.setMessage("评论失败");
                        builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                    // show builds and displays a new dialog from the builder's current settings
                    // each time.
                    builder.show();
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        });

    }
}
