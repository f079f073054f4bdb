/*
 * Shows one activity's details, its sign-up list and a pager with detail and comment tabs.
 * onCreate reads acid from the intent and the user id, shows a mask, builds the pager and tabs,
 * and starts getData. The getData response fills the text fields, banner and member grid, records
 * is_apply and closes the mask. Tab taps go through setSelect and page swipes through
 * onPageSelected, and both end in setTab, so the highlight follows the current page. Other code
 * sends message 1 through the static handler to ask for sign-up. The handler then shows a toast or
 * opens ApplyActivity, depending on is_apply.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.adapter.MemberAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Member;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.fragment.ActiveCommentFragment;
import com.zaldanix.fragment.ActiveDetailFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import libcore.io.LruCacheUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveDetailActivity extends FragmentActivity implements View.OnClickListener , PopupMenu.OnMenuItemClickListener {

    private LinearLayout linearLayout_comment;
    private LinearLayout linearLayout_detail;

    private TextView textView_comment;
    private TextView textView_detail;

    private ViewPager viewPager;

    private FragmentPagerAdapter adapter;

    private List<Fragment> fragments;

    private TextView ac_suit;
    private TextView ac_status;
    private TextView ac_time;
    private TextView ac_cost;
    private TextView ac_manage;
    private TextView ac_address;
    private TextView ac_contact;
    private TextView ac_name;
    private TextView ac_apply;

    private ImageView imageView;
    private LruCacheUtils lruCacheUtils;

    private GridView gridView;
    private MemberAdapter memberAdapter;
    private ArrayList<Member> memberList = new ArrayList<>();

    private String uid;
    /**
     * Empty until onCreate copies the acid extra. From there it goes to both fragments, the
     * request and every screen opened from here.
     */
    private String acid = "";
    private Boolean is_apply;

    private CustomProgressDialog progressDialog = null;

    private String url_ac = Config.activityview;
    /**
     * Static so it can be reached without a reference to this activity. Each onCreate and onResume
     * points it at the handler of the instance being shown.
     */
    public static Handler handler;
    private Handler ownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_detail);

        acid = getIntent().getStringExtra("acid");
        // uid is sent with the detail request alongside acid.
        uid = User.uid(this);

        //初始化表格内容
        imageView = (ImageView) findViewById(R.id.id_ac_banner);
        ac_name = (TextView) findViewById(R.id.id_ac_name);
        ac_time = (TextView) findViewById(R.id.id_ac_time);
        ac_cost = (TextView) findViewById(R.id.id_ac_cost);
        ac_manage = (TextView) findViewById(R.id.id_ac_manage);
        ac_address = (TextView) findViewById(R.id.id_ac_address);
        ac_contact = (TextView) findViewById(R.id.id_ac_contact);
        ac_suit = (TextView) findViewById(R.id.id_ac_suit);
        ac_status = (TextView) findViewById(R.id.id_ac_status);
        ac_apply = (TextView) findViewById(R.id.id_ac_apply);

        progressDialog = ToolUntils.mask(this);
        progressDialog.show();

        // initView must run first. initEvent attaches listeners to the layouts it finds, and
        // setSelect(0) needs the pager and tab labels it sets.
        initView();
        initEvent();
        setSelect(0);

        //申请列表
        gridView = (GridView) findViewById(R.id.grid_member);
        getData(url_ac , acid);

        // Any cell opens the full member list for this activity, and the tapped position is not
        // used. The link below opens the same screen with the same extras.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActiveDetailActivity.this , CircleMemberActivity.class);
                intent.putExtra("acid" , acid);
                intent.putExtra("member_title" , "已报名");
                startActivity(intent);
            }
        });

        TextView textView = (TextView) findViewById(R.id.id_view_all);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActiveDetailActivity.this , CircleMemberActivity.class);
                intent.putExtra("acid" , acid);
                intent.putExtra("member_title" , "已报名");
                startActivity(intent);
            }
        });

        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // handleMessage runs there and can start activities. The same object goes into both fields
        // so onResume can restore it.
        handler = ownHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what == 1 is handled; any other message is ignored.
                switch (msg.what) {
                    case 1:
                        // is_apply is taken from the detail response in getData. A user who
                        // already signed up gets a toast instead of the apply screen; until the
                        // response is in, the apply screen opens.
                        if (Boolean.TRUE.equals(is_apply)) {
                            Toast.makeText(ActiveDetailActivity.this, "你已经报名过了", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(ActiveDetailActivity.this, ApplyActivity.class);
                            intent.putExtra("acid" , acid);
                            startActivity(intent);
                        }
                }
            }
        };

        //返回按钮
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActiveDetailActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: this screen opens another instance, which takes over handler. When that one
        // finishes and this one resumes, handler points back here.
        handler = ownHandler;
    }

    /**
     * Posts appid, appkey, acid and uid. The callbacks are delivered on the main thread and write
     * straight into the views.
     */
    private void getData(String url, String ac_id) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("acid", ac_id);
        params.put("uid" , uid);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    String pic_url = jsonObject.getString("pic_url");

                    //初始化申请列表
                    memberList = new ArrayList<>();
                    JSONArray arr = jsonObject.getJSONArray("apply");

                    for(int j = 0 ; j < arr.length() ; j++){
                        Member member = new Member("" , arr.getString(j) , "");
                        memberList.add(member);
                    }

                    //填充数据
                    ac_name.setText(jsonObject.getString("ac_name"));
                    ac_time.setText(jsonObject.getString("ac_time"));
                    ac_cost.setText(jsonObject.getString("ac_cost"));
                    ac_manage.setText(jsonObject.getString("ac_manage"));
                    ac_address.setText(jsonObject.getString("ac_address"));
                    ac_contact.setText(jsonObject.getString("ac_contact"));
                    ac_suit.setText(jsonObject.getString("ac_suit"));
                    ac_status.setText(jsonObject.getString("ac_status"));
                    // The label counts sign-ups from the array length: three entries show 3 in the
                    // brackets.
                    ac_apply.setText("已报名(" + memberList.size() + ")");
                    // Read after the text fields. A missing key throws here, leaves is_apply as it
                    // was, and skips the banner and grid.
                    is_apply = jsonObject.getBoolean("is_apply");

                    //加载banner图片
                    HttpUtils.loadBitmap(pic_url, imageView, LruCacheUtils.getInstance());

                    //加载成员列表
                    memberAdapter = new MemberAdapter(ActiveDetailActivity.this, R.layout.adapter_gridview, memberList);
                    gridView.setAdapter(memberAdapter);

                    // Dismissed after the fields, banner load and grid are set. A parse error or a
                    // failed request dismisses it too.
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
                // Non-JSON failures are routed to the JSONObject variant, where the cast picks
                // that overload over the JSONArray one. As a result, both failure paths close the
                // mask once.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }


    private void initEvent() {
        linearLayout_comment.setOnClickListener(this);
        linearLayout_detail.setOnClickListener(this);
    }

    /**
     * Puts both tabs back to the plain style and background; setTab then highlights one.
     */
    private void resetStyle() {
        textView_comment.setTextAppearance(this, R.style.TabView);
        textView_comment.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
        textView_detail.setTextAppearance(this, R.style.TabView);
        textView_detail.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.id_active_viewpager);
        linearLayout_comment = (LinearLayout) findViewById(R.id.linear_active_comment);
        linearLayout_detail = (LinearLayout) findViewById(R.id.linear_active_detail);

        textView_comment = (TextView) findViewById(R.id.text_active_comment);
        textView_detail = (TextView) findViewById(R.id.text_active_detail);

        fragments = new ArrayList<>();
        Fragment detail = ActiveDetailFragment.getInstance(acid);
        Fragment comment = ActiveCommentFragment.getInstance(acid);
        fragments.add(detail);
        fragments.add(comment);
        // getItem hands back the fragments built above rather than new ones. Index 0 is detail and
        // 1 is comment, the same numbering setSelect and setTab use.
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int currentItem = viewPager.getCurrentItem();
                setTab(currentItem);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Maps the detail layout to page 0 and the comment layout to page 1; other ids do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_active_detail:
                setSelect(0);
                break;
            case R.id.linear_active_comment:
                setSelect(1);
                break;
        }
    }

    //选择条目
    private void setSelect(int position) {
        setTab(position);
        viewPager.setCurrentItem(position);
    }

    /**
     * Any position other than 0 or 1 leaves both tabs plain.
     */
    private void setTab(int position) {
        resetStyle();
        switch (position) {
            case 0:
                textView_detail.setTextAppearance(this, R.style.TabView_active);
                textView_detail.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 1:
                textView_comment.setTextAppearance(this, R.style.TabView_active);
                textView_comment.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
        }
    }

    public void MenuItemClick(View v) {
        // Shows only a toast and opens nothing.
        Toast.makeText(this, "该功能正在开发中", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports the menu item as not handled.
        return false;
    }

}
