/*
 * Shows one consultation and its expert reply, then lets the user rate the reply. onCreate reads
 * the consultation id from the intent, binds the views and calls getData. getData posts the id
 * with the app credentials to the consult view endpoint, then fills the texts and loads the avatar
 * through the LRU image cache that onResume opens. Clicking one of the three rating buttons sets
 * the eva field and calls consulteva. consulteva posts that rating with the consultation id and
 * User.uid, and hides the rating row once the server answers.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import libcore.io.LruCacheUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyDetailActivity extends Activity implements View.OnClickListener{

    private ImageButton good,normal,bad;
    private CircleImageView circleImageView;
    private TextView title,time,content,professor,retime,recontent;
    private LruCacheUtils lruCacheUtils;
    private String id;
    private LinearLayout linearLayout,eva_layout;
    /**
     * Progress mask created and shown in onCreate and shown again when the view request starts.
     * getData's onFinish is the only place that dismisses it.
     */
    private CustomProgressDialog progressDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mask is shown before the layout is set, so it covers the screen while the
        // consultation loads.
        progressDialog = ToolUntils.mask(ReplyDetailActivity.this);
        progressDialog.show();

        setContentView(R.layout.activity_reply_detail);

        // Consultation id as a string extra. It is sent as "id" to the view request and as "conid"
        // with a rating.
        id = getIntent().getStringExtra("id");

        circleImageView = (CircleImageView) findViewById(R.id.profile_image);
        title = (TextView) findViewById(R.id.id_reply_title);
        time = (TextView) findViewById(R.id.id_reply_time);
        content = (TextView) findViewById(R.id.id_content);
        professor = (TextView) findViewById(R.id.id_reply_professor);
        retime = (TextView) findViewById(R.id.id_reply_retime);
        recontent = (TextView) findViewById(R.id.id_reply_recontent);
        linearLayout = (LinearLayout) findViewById(R.id.id_reply_box);
        eva_layout = (LinearLayout) findViewById(R.id.id_eva);
        good = (ImageButton) findViewById(R.id.id_good);
        normal = (ImageButton) findViewById(R.id.id_normal);
        bad = (ImageButton) findViewById(R.id.id_bad);
        // The request is asynchronous, so this returns at once and the views are filled later on
        // the response callback.
        getData();
        good.setOnClickListener(this);
        normal.setOnClickListener(this);
        bad.setOnClickListener(this);
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        /*初始化缓存*/
        lruCacheUtils = LruCacheUtils.getInstance();
        // Opens a 10 MB cache (10*1024*1024 = 10485760 bytes) named temp each time the activity
        // resumes. getData hands this instance to HttpUtils.loadBitmap for the avatar.
        lruCacheUtils.open(ReplyDetailActivity.this,"temp",10*1024*1024);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void getData(){
        //创建异步对象
        AsyncHttpClient client = new AsyncHttpClient();
        //创建请求参数对象
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey",Config.appkey);
        params.put("id",id);
        client.post(Config.consult_view, params, new JsonHttpResponseHandler(){

            @Override
            public void onStart() {
                super.onStart();
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // A missing key throws JSONException and skips every later setText call. Fields
                // filled before that point keep their new text, and the rest keep their layout
                // text.
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    String url = jsonObject.getString("head_url");
                    HttpUtils.loadBitmap(url,circleImageView,lruCacheUtils);
                    title.setText(jsonObject.getString("title"));
                    time.setText(jsonObject.getString("time"));
                    content.setText(jsonObject.getString("content"));
                    professor.setText(jsonObject.getString("pf_name"));
                    recontent.setText(jsonObject.getString("recontent"));
                    retime.setText(jsonObject.getString("retime"));
                    // is_eva true hides the rating row, so a consultation that reports a rating
                    // already gets no buttons.
                    if (jsonObject.getBoolean("is_eva")){
                        eva_layout.setVisibility(View.GONE);
                    }else {
                        eva_layout.setVisibility(View.VISIBLE);
                    }

                    // This check runs after the is_eva check, so a consultation with an empty
                    // reply hides both the reply box and the rating row. For example, with is_eva
                    // false and recontent empty, the row is first made VISIBLE and then GONE.
                    if("".equals(jsonObject.getString("recontent"))){
                        linearLayout.setVisibility(View.GONE);
                        eva_layout.setVisibility(View.GONE);
                    }else {
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The library calls onFinish after success and after failure, so the mask closes
                // either way.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 评价反馈
     */
    private int eva;
    /**
     * Posts the chosen rating for this consultation together with User.uid. No failure handler is
     * overridden, so a failed request leaves the screen unchanged.
     */
    private void consulteva(int evaluation){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid",Config.appid);
        params.put("appkey",Config.appkey);
        params.put("conid",id);
        params.put("uid",User.uid);
        params.put("eva",evaluation);

        client.post(Config.consulteva, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    // Code 1 shows the success toast. Any other code is reported as a rating
                    // already given. In both cases the rating row is hidden, so its buttons can no
                    // longer be pressed on this screen.
                    if (code == 1){
                        Toast.makeText(ReplyDetailActivity.this,"反馈成功",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(ReplyDetailActivity.this,"您已经反馈过了",Toast.LENGTH_SHORT).show();
                    }
                    eva_layout.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the three rating buttons are registered on this listener. Each maps to its rating
        // value before the request is sent.
        switch (v.getId()){
            case R.id.id_good:
                eva = 1;
                break;

            case R.id.id_normal:
                eva = 2;
                break;

            case R.id.id_bad:
                eva = 3;
                break;

            default: break;
        }
        consulteva(eva);
    }
}
