/*
 * Shows one circle, identified by the "ccid" intent extra: its picture, name, member and topic
 * counts, a member grid and a list of its topics. Every onResume calls getData, which posts the
 * ccid and the current uid to Config.circleview. getData then rebuilds both lists, their adapters
 * and the is_in flag from the response's "data" object. is_in gates the create-topic button and
 * the join menu item; joinCircle handles joining and reloads through getData on success. Tapping a
 * member opens CircleMemberActivity for the circle, and tapping a topic opens
 * CircleTopicDetailActivity with its id.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CircleTopicAdapter;
import com.zaldanix.adapter.MemberAdapter;
import com.zaldanix.common.CircleTopic;
import com.zaldanix.common.Config;
import com.zaldanix.common.Member;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    private GridView gridView;
    /**
     * Both lists are replaced with fresh ones at the start of each getData call and again while
     * parsing, so adapters built earlier keep their old lists until they are replaced.
     */
    private ArrayList<Member> memberList = new ArrayList<Member>();
    private ArrayList<CircleTopic> topicList = new ArrayList<CircleTopic>();

    private MemberAdapter memberAdapter;
    private CircleTopicAdapter circleTopicAdapter;
    private CustomProgressDialog progressDialog  = null;
    private String ccid = null;
    /**
     * getData and joinCircle re-read this from User.uid(this) on each call, so a login made while
     * the screen is covered is used on the next resume.
     */
    private String uid;
    private String url = Config.circleview;
    private Map<String,Object> myMap = new ConcurrentHashMap<>();
    private ImageView imageView;
    private TextView circle_title,circle_topic,circle_number;
    /**
     * Null until getData parses a response. The create-topic button and the join menu item treat
     * null as not a member.
     */
    private Boolean is_in;
    private PullToRefreshListView ptListView;
    private ListView listView;
    /**
     * Layout params of the topic list, captured once in onCreate with the width forced to
     * MATCH_PARENT; each successful load rewrites only the height.
     */
    private ViewGroup.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_detail);
        progressDialog = ToolUntils.mask(this);
        progressDialog.show();
        imageView = (ImageView)findViewById(R.id.id_circle_img);
        circle_title = (TextView)findViewById(R.id.id_circle_title);
        circle_number = (TextView)findViewById(R.id.id_member_number);
        circle_topic = (TextView)findViewById(R.id.id_topic_number);

        // The container is made focusable and given focus at creation, so initial focus rests on
        // it rather than on a child such as the grid or the topic list.
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.id_widget);
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);
        linearLayout.requestFocus();

        Intent i = getIntent();
        ccid = i.getStringExtra("ccid");

        gridView  = (GridView) findViewById(R.id.grid_member);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any cell opens the full member list regardless of position. Only ccid is passed,
                // not acid, so CircleMemberActivity takes its circle-member branch.
                Intent i = new Intent(CircleDetailActivity.this,CircleMemberActivity.class);
                i.putExtra("member_title","圈子成员");
                i.putExtra("ccid",ccid);
                startActivity(i);
            }
        });

        listView = (ListView) findViewById(R.id.listView_circle_topic);
	    layoutParams= listView.getLayoutParams();
	    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the shown adapter; topicList is emptied while a reload is
                // pending.
                CircleTopic topic =  circleTopicAdapter.getItem(position);
                Intent i = new Intent(CircleDetailActivity.this,CircleTopicDetailActivity.class);
                i.putExtra("ctid",topic.getId());
                startActivity(i);
            }
        });

        // add topic
        Button createBtn = (Button)findViewById(R.id.id_create_topic);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CircleDetailActivity.this,CircleTopicActivity.class);
                if(!Boolean.TRUE.equals(is_in))
                    Toast.makeText(CircleDetailActivity.this,"必须加入圈子才能发表话题",Toast.LENGTH_SHORT).show();
                else{
                    intent.putExtra("ccid",ccid);
                    startActivity(intent);
                }

            }
        });

		ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
		reBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    /**
     * Reloads on every resume, including the first one right after onCreate and any return from
     * the topic, login or member screens. The mask is shown only in onCreate, so later reloads run
     * without it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    private void getData() {
        uid = User.uid(this);
        memberList = new ArrayList<>();
        topicList = new ArrayList<>();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params=new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("ccid", ccid);
        params.put("uid",uid);
        client.post(url, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode,headers,response);
                try {
                    // A missing key anywhere below throws JSONException and stops the parse. is_in
                    // is assigned before the title, counts and lists, so it may already be updated
                    // when the catch runs.
                    JSONObject jsonObject = response.getJSONObject("data");
                    String pic_url = jsonObject.getString("pic_url");
                    memberList = new ArrayList<>();
                    JSONArray arr = jsonObject.getJSONArray("member");
                    is_in = jsonObject.getBoolean("is_in");
                    Log.d("is_in",String.valueOf(is_in));

                    circle_title.setText(jsonObject.getString("cc_name"));
                    circle_number.setText(jsonObject.getString("cc_members"));
                    circle_topic.setText(jsonObject.getString("cc_topics"));

                    // Each member entry is a bare string placed in the second Member constructor
                    // slot, the slot CircleMemberActivity fills with user_head; the name and uid
                    // stay empty.
                    for(int j=0;j<arr.length();j++){
                        Member member = new Member("",arr.getString(j),"");
                        memberList.add(member);
                    }
                    JSONArray topic_arr = jsonObject.getJSONArray("topic");
                    topicList = new ArrayList<>();
                    for(int j=0;j<topic_arr.length();j++){
                        JSONObject jsonObject1 = topic_arr.getJSONObject(j);
                        // Every topic field, counts included, is read with getString, and a single
                        // absent key aborts the whole parse.
                        CircleTopic topic = new CircleTopic(jsonObject1.getString("ctid"),jsonObject1.getString("ct_title"),jsonObject1.getString("nick_name"),jsonObject1.getString("ct_time"),jsonObject1.getString("ct_like"),
                                jsonObject1.getString("ct_reply"),jsonObject1.getString("ct_content"),jsonObject1.getString("user_head"));
                        topicList.add(topic);
                    }


                    // topic adapter
                    circleTopicAdapter = new CircleTopicAdapter(getApplicationContext(),R.layout.adapter_listview_circletopic,topicList,listView);
	                // Each load builds a new adapter around the fresh topicList, so the old
	                // adapter is dropped rather than updated.
	                listView.setAdapter(circleTopicAdapter);
	                circleTopicAdapter.notifyDataSetChanged();
	                // The list is pinned to the height ToolUntils.getListHeight returns for it.
	                // This runs after setAdapter so the new rows are counted.
	                layoutParams.height =  ToolUntils.getListHeight(listView);
	                listView.setLayoutParams(layoutParams);
                    // topic adapter end

                    Glide.with(getApplicationContext())
                            .load(pic_url)
                            .into(imageView);
                    // The member grid uses the activity as its context, while the topic adapter
                    // and Glide use the application context.
                    memberAdapter = new MemberAdapter(CircleDetailActivity.this,R.layout.adapter_gridview,memberList);
                    gridView.setAdapter(memberAdapter);
                    memberAdapter.notifyDataSetChanged();

                    // The mask is dismissed after a complete parse, a JSONException or a failed
                    // request.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * An empty uid sends the user to LoginActivity with action 1 instead of posting. Otherwise
     * ccid and uid go to Config.memberadd. Code 1 triggers a full getData reload so is_in and the
     * counts update, and any other code only shows a toast. A body without a parsable code is only
     * logged, and since only onSuccess is overridden, a failed request changes nothing on screen.
     */
    private void joinCircle(){
        uid = User.uid(this);
        if("".equals(uid)){
            Intent i = new Intent(this,LoginActivity.class);
            i.putExtra("action",1);
            startActivity(i);
        }else{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params=new RequestParams();
            params.put("appid", Config.appid);
            params.put("appkey", Config.appkey);
            params.put("ccid", ccid);
            params.put("uid",uid);
            client.post(Config.memberadd, params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode,
                                      Header[] headers,
                                      JSONObject response) {
                    super.onSuccess(statusCode,headers,response);
                    try {
                        int code = response.getInt("code");
                        if(code==1){
                            getData();
                            Toast.makeText(CircleDetailActivity.this,"加入圈子成功",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(CircleDetailActivity.this,"你已在该圈子中",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /**
     * Public and taking a View so a layout can bind it as a click handler. Each call builds a
     * fresh popup from menu_circle anchored to the tapped view, with this activity handling item
     * clicks.
     */
    public void MenuItemClick(View v){
        PopupMenu popupMenu = new PopupMenu(this,v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_circle,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Returns true for every item, even ids the switch does not match. Joining is refused locally
     * only when is_in is TRUE; null or false goes on to joinCircle, which may route to login
     * first.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.join_circle:
                if(Boolean.TRUE.equals(is_in))
                    Toast.makeText(CircleDetailActivity.this,"你已在该圈子中",Toast.LENGTH_SHORT).show();
                else
                    joinCircle();
                break;
            case R.id.active_share:
                Toast.makeText(CircleDetailActivity.this,"该功能正在开发",Toast.LENGTH_SHORT).show();
                break;
        }

        return true;
    }
}
