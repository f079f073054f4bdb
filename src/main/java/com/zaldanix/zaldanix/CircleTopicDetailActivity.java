/*
 * Shows one topic, identified by the ctid intent extra, with its author, counters and reply list,
 * and lets the user reply to it, like it or favourite it. Loading goes through InitAsyncTask.
 * getData blocks on a synchronous POST to Config.topicview on a worker thread and leaves the
 * topic's data object in the jsonObject field. onPostExecute then hands that object to setData on
 * the main thread and dismisses the progress mask raised in onCreate. A successful reply clears
 * list and starts the same task again, so the whole page is refetched. Like and favourite are
 * picked from a popup menu and bump the shown counters locally when the server answers code 1.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CommentListAdapter;
import com.zaldanix.common.Comment;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.MyImageView;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleTopicDetailActivity extends Activity implements PopupMenu.OnMenuItemClickListener{

    private ListView listView;
    private PullToRefreshListView ptListView;
    private TextView nickname, topicTime, topicTitle, topicContent, topicLike, topicReply,topicFav;
    private MyImageView myImageView;
    private String uid;
    private ImageView imageView;
    private CommentListAdapter commentListAdapter;
    /**
     * Comments collected by setData; every load appends to it, so it has to be cleared before a
     * reload or the replies would repeat.
     */
    private ArrayList<Comment> list = new ArrayList<Comment>();
    private String ctid = null;
    private EditText editText;
    /**
     * Written by the getData callback and returned by getData. It stays null until a load
     * succeeds, and a later load that fails leaves the previous object here, so getData returns
     * that object again.
     */
    private JSONObject jsonObject;
    private String url = Config.topicview;
    /**
     * Created and shown in onCreate, then dismissed by onPostExecute each time a load ends.
     */
    private CustomProgressDialog progressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circletopic_detail);
        uid = User.uid(CircleTopicDetailActivity.this);
        // The mask goes up before the views are bound and stays until the first InitAsyncTask
        // finishes.
        progressDialog = ToolUntils.mask(CircleTopicDetailActivity.this);
        progressDialog.show();
        listView = (ListView) findViewById(R.id.listView_comment);
        nickname = (TextView) findViewById(R.id.id_nickname);
        topicTime = (TextView) findViewById(R.id.id_time);
        topicTitle = (TextView) findViewById(R.id.id_title);
        topicContent = (TextView) findViewById(R.id.id_content);
        topicFav = (TextView) findViewById(R.id.id_ct_favs);
        topicLike = (TextView) findViewById(R.id.id_ct_like);
        topicReply = (TextView) findViewById(R.id.id_ct_reply);
        myImageView = (MyImageView) findViewById(R.id.id_user_head);
        Intent intent = getIntent();
        ctid = intent.getStringExtra("ctid");
        // Started only after ctid is read, because getData sends ctid; the views setData fills are
        // all bound above.
        new InitAsyncTask().execute();
        //返回上一层
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //评论提交
        editText = (EditText) findViewById(R.id.id_topic_reply);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key and IME_ACTION_SEND covers the keyboard's send
                // action; any other action skips straight to the return.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = v.getText().toString();
                    if ("".equals(content)) {
                        Toast.makeText(CircleTopicDetailActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("appid", Config.appid);
                        params.put("appkey", Config.appkey);
                        params.put("ctid", ctid);
                        params.put("uid", User.uid);
                        params.put("content", content);
                        client.post(Config.topicreply, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    int code = response.getInt("code");
                                    if (code == 1) {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                                        String str = formatter.format(curDate);
                                        // list is emptied before the reload so that setData does
                                        // not append the refetched replies to the old ones.
                                        list.clear();
                                        new InitAsyncTask().execute();
                                        Toast.makeText(CircleTopicDetailActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                                        //关闭键盘
                                        InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        // The keyboard was open for typing the reply, so toggling
                                        // it here closes it.
                                        methodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                    } else {
                                        Toast.makeText(CircleTopicDetailActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // content is the text captured before the field was cleared, so
                                // the user's reply comes back for another try.
                                v.setText(content);
                                Toast.makeText(CircleTopicDetailActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }
                        });
                        // The input is cleared as soon as the request is queued, before the reply
                        // arrives. A failed request puts the text back.
                        v.setText("");
                        v.clearFocus();
                    }
                }
                // Returning false leaves the action unconsumed, so the system still applies its
                // default handling.
                return false;
            }
        });
    }

    //获取数据
    private JSONObject getData(){
        // A SyncHttpClient runs the request and its callback on the calling thread, so the field
        // below is already set when post returns. For that reason getData must run off the main
        // thread, as it does inside doInBackground.
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("ctid",ctid);
        client.post(url, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only the data object is kept; the response's code is not read on this path.
                    jsonObject = response.getJSONObject("data");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        // Returns whatever the field holds after the request, which is null only if no load has
        // ever succeeded.
        return jsonObject;
    }

    //显示信息
    private void setData(JSONObject jsonObject){
        // The first missing key throws JSONException and skips every step after it, so later
        // labels keep their old text and the adapter is not replaced.
        try {
            nickname.setText(jsonObject.getString("nick_name"));
            topicTime.setText(jsonObject.getString("time"));
            topicLike.setText(jsonObject.getString("ct_like"));
            topicReply.setText(jsonObject.getString("ct_reply"));
            topicTitle.setText(jsonObject.getString("ct_title"));
            topicContent.setText(jsonObject.getString("ct_content"));
            topicFav.setText(jsonObject.getString("ct_favs"));
            // Glide shows the default head image while the avatar loads and also when its URL
            // fails.
            Glide.with(this).load(jsonObject.getString("user_head")).placeholder(R.
                    mipmap.head_portrait).error(R.mipmap.head_portrait).into(myImageView);
            JSONArray arr = jsonObject.getJSONArray("reply_list");
            // Each entry of reply_list becomes a Comment appended to list, and its avatar URL is
            // also appended to CommentListAdapter.URLS.
            for(int i = 0;i<arr.length();i++){
                JSONObject jsonObject1 = arr.getJSONObject(i);
                Comment comment = new Comment(jsonObject1.getString("user_head"),
                        jsonObject1.getString("nick_name"),
                        jsonObject1.getString("reply_content"),
                        jsonObject1.getString("time"),
                        jsonObject1.getString("id"));
                list.add(comment);
                CommentListAdapter.URLS.add(jsonObject1.getString("user_head"));
            }
            // Each load builds a new adapter around a copy of list rather than refreshing the
            // previous one, so clearing list for a reload leaves the shown rows alone.
            commentListAdapter = new CommentListAdapter(this,R.layout.adapter_listview_comment,new ArrayList<Comment>(list),listView);

            listView.setAdapter(commentListAdapter);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    //收藏
    private void favCircleTopic(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid",Config.appid);
        params.put("appkey",Config.appkey);
        params.put("ctid",ctid);
        params.put("uid",uid);
        client.post(Config.topicfav,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try{
                    int code = response.getInt("code");
                    if(code==1){
                        Toast.makeText(CircleTopicDetailActivity.this,"收藏成功",Toast.LENGTH_SHORT).show();
                        // The count is raised from the label's own text rather than refetched, so
                        // it relies on that text being a plain integer, as set from ct_favs; for
                        // example 7 becomes 8.
                        int fav_num = Integer.parseInt(topicFav.getText().toString());
                        fav_num++;
                        topicFav.setText(""+fav_num);
                    }else{
                        // Every code other than 1 is reported as the topic having already been
                        // favourited.
                        Toast.makeText(CircleTopicDetailActivity.this,"您已经收藏过该话题了",Toast.LENGTH_SHORT).show();
                    }
                    Log.d("test1","ceshi");
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.d("errorResponse",""+errorResponse);
            }
        });
    }
    //点赞
    private void likeCircleTopic(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid",Config.appid);
        params.put("appkey",Config.appkey);
        params.put("ctid",ctid);
        params.put("uid",uid);
        client.post(Config.topiclike,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    Log.d("code1", ""+code);
                    if(code==1){
                        Toast.makeText(CircleTopicDetailActivity.this,"点赞成功",Toast.LENGTH_SHORT).show();
                        // Same local bump as for favourites: the label's integer goes up by one,
                        // for example 12 becomes 13, without asking the server for the new total.
                        int like_num = Integer.parseInt(topicLike.getText().toString());
                        like_num++;
                        topicLike.setText(""+like_num);
                    }else{
                        Toast.makeText(CircleTopicDetailActivity.this,"您已经点赞过该话题了",Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 收藏按钮弹窗
     */
    public void MenuItemClick(View view){
        // The popup is anchored to the tapped view; this activity is its listener, so item clicks
        // reach onMenuItemClick.
        PopupMenu popupMenu = new PopupMenu(CircleTopicDetailActivity.this,view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_topic,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }
    /**
     * 收藏按钮点击
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()){
            case R.id.topic_favs:
                favCircleTopic();
                break;
            case R.id.topic_like:
                likeCircleTopic();
                break;
            default:break;
            }
        return false;
    }
    /**
     * 异步加载数据类
     */
    class InitAsyncTask extends AsyncTask<Void,Void,JSONObject>{
        /**
         * Runs on a worker thread, where the blocking getData call is allowed.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            return getData();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Null when the first load failed; a screen that was left can no longer load the avatar.
            if (jsonObject != null && !isFinishing())
                setData(jsonObject);
            // Dismissed after every load, whether or not data arrived, so a failed load does not
            // leave the mask up.
            progressDialog.dismiss();
        }
    }
}
