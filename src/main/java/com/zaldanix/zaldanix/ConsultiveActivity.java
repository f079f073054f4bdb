/*
 * Lets the user send a consultation, made of a title and a body, and addresses it to the expert
 * whose pf_id came in the intent when one is given. onCreate sends the user to login if no uid is
 * stored, binds the form and posts pf_id to Config.consult. submitReply checks that both fields
 * are non-empty and fills the shared map with uid, title, content and, for an expert, pf_id.
 * postrequest then sends that map with the app credentials to Config.consult_add, and a reply with
 * code 1 shows a dialog whose button closes the screen.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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

public class ConsultiveActivity extends Activity {

    private TextView titleView;
    private TextView contentView;
    private String pf_id;
    private TextView pf_name;
    /**
     * Set in onCreate to whether the intent supplied pf_id; submitReply uses it to decide whether
     * pf_id is sent.
     */
    private Boolean isProfessor;
    private String URL = Config.consult;
    private String URL_ADD = Config.consult_add;
    private String uid = "";
    /**
     * Shared across submissions, so keys put by an earlier submitReply remain until they are
     * overwritten.
     */
    private Map<String,Object> myMap = new ConcurrentHashMap<String,Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultive);
        uid = User.uid(ConsultiveActivity.this);
        // An empty uid opens login on top without finishing this screen, so the form is still
        // there when the user returns.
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

        titleView = (TextView) findViewById(R.id.id_consult_title);
        contentView = (TextView) findViewById(R.id.id_consult_content);
        Intent intent = getIntent();
        pf_id = intent.getStringExtra("pf_id");
        if(pf_id==null){
            isProfessor = false;
        }else{
            isProfessor = true;
        }
        pf_name = (TextView) findViewById(R.id.id_pf_name);
        // The header shows the same fixed label whether or not an expert was chosen.
        pf_name.setText("专家咨询");
        //从服务器获取数据
        getData(URL,pf_id);
    }

    public void submitReply(View v){
        // getEditableText returns the text only when the view holds editable text, as an EditText
        // does.
        String title = titleView.getEditableText().toString();
        String content = contentView.getEditableText().toString();
        // Only exactly empty strings are rejected; text made only of spaces is sent.
        if("".equals(title)){
            Toast.makeText(ConsultiveActivity.this,"标题内容不能为空",Toast.LENGTH_SHORT).show();
        }else if("".equals(content)){
            Toast.makeText(ConsultiveActivity.this,"内容不能为空",Toast.LENGTH_SHORT).show();
        }else{
            if(isProfessor){
                myMap.put("pf_id",pf_id);
            }
            // Read again: the user may have logged in since onCreate.
            uid = User.uid(ConsultiveActivity.this);
            myMap.put("uid",uid);
            myMap.put("title",title);
            myMap.put("content",content);
            postrequest(URL_ADD,myMap);
        }
    }

    private void postrequest(String url, Map<String,Object> map){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        for(Map.Entry<String, Object> e : map.entrySet()){
            params.put(e.getKey(),e.getValue());
        }
        client.post(url, params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    // Only code 1 gives any feedback; other codes and parse errors leave the form
                    // as it was.
                    if(code==1){
                        ToolUntils.createNormalDialog(ConsultiveActivity.this,"提示","咨询信息提交成功","确定",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }

            }
        });

    }

    private void getData(String url, String pf_id){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        // pf_id is sent exactly as read from the intent, so it is absent when no expert was
        // chosen.
        params.put("pf_id",pf_id);
        client.post(url, params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
}
