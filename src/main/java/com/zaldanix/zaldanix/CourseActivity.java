/*
 * Course page: it loads the course banner and follow state, shows three tab pages about the
 * course, and lets a signed-in user follow or unfollow it. getPic posts the course id and uid to
 * Config.coursePic in onCreate and again on every resume. It loads the returned picture into a
 * banner sized to the screen width and sets the follow icon. CourseFocus posts to
 * Config.classfocus and swaps the icon from the reply. The ViewPager and the tab strip stay in
 * step through setSelect and setTab. A static handler switches between the wait layout and the
 * content layout when it receives message codes.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.fragment.CommentFragment;
import com.zaldanix.fragment.DetailFragment;
import com.zaldanix.fragment.InfoFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 课程介绍页
* */
public class CourseActivity extends FragmentActivity implements View.OnClickListener {

    private String URL = Config.coursePic;

    /**
     * Visible from onCreate until the handler receives message 100; message 1 brings it back.
     */
    private LinearLayout wait_layout;
    // 上方的 layout
    private LinearLayout layout;

    private ViewPager viewPager;
    /**
     * Filled in initView in the order info, detail, comment, so pages 0, 1 and 2 match the indices
     * used by onClick and setTab.
     */
    private List<Fragment> fragments;
    private FragmentPagerAdapter adapter;
    private TextView textView_comment;
    private TextView textView_detail;
    private TextView textView_info;

    private LinearLayout linearLayout_comment;
    private LinearLayout linearLayout_detail;
    private LinearLayout linearLayout_info;

    private ImageView imageView;
    private ImageView focusView;

    /**
     * Read from the "courseId" intent extra (null if absent). It is passed to all three fragments
     * and to both requests.
     */
    private String courseId;
    /**
     * Empty string means not logged in. It is set in onCreate and re-read in CourseFocus, and
     * getPic sends the current value.
     */
    private String uid;

    private String FOCUSURL = Config.classfocus;
    private int mScreenWidth;
    private int mheight;

    public static final int REQUESTCODE_1 = 1;
    /*
    * 这里进行一个全局的 handler
    * */
    public static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        // Read before getPic so the first request already carries the user and can report is_focus
        // for them.
        uid = User.uid(this);

        ImageView share = (ImageView) findViewById(R.id.id_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(CourseActivity.this, "该功能正在开发中", Toast.LENGTH_SHORT).show();
            }
        });

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wait_layout = (LinearLayout) findViewById(R.id.id_wait_layout);
        layout = (LinearLayout) findViewById(R.id.id_layout);

        wait_layout.setVisibility(View.VISIBLE);

        courseId = getIntent().getStringExtra("courseId");
        imageView = (ImageView) findViewById(R.id.id_course_banner);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        // Banner height is width / 1.77, rounded down; for example a 1080-pixel-wide screen gives
        // 1080 / 1.77 = 610.17, so 610 pixels.
        mheight = (int) Math.floor(mScreenWidth / 1.77);

        // The height is fixed before any image arrives, so the banner area is reserved while the
        // picture loads.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = mheight;
        imageView.setLayoutParams(params);

        focusView = (ImageView) findViewById(R.id.id_course_focus);
        // onResume also calls getPic, and it runs right after onCreate, so opening the page sends
        // this request twice.
        getPic(URL, courseId);

        // Created on the UI thread, so messages run there. Each new activity replaces the static
        // instance. Codes other than 100 and 1 are ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100:
                        wait_layout.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        wait_layout.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                        break;
                }
            }
        };
        // Order matters: initView finds the views and builds the pager that initEvent and
        // setSelect(0) then use.
        initView();
        initEvent();
        setSelect(0);
    }

     /*
    * 点击关注按钮后触发
    * 先判断是否登录，否则跳转到登录页面
    * */
    public void CourseFocus(View v) {
        // Re-read on every tap so a login made after the page opened is picked up here.
        uid = User.uid(this);
        if ("".equals(uid)) {
            Intent intent = new Intent(CourseActivity.this, LoginActivity.class);
            intent.putExtra("action", 1);
            startActivity(intent);
        } else {
            // Taps are ignored while the request is in flight, so one tap sends one post. Clicks
            // are turned back on in onSuccess, after the response has been read or has failed
            // to parse, and in onFailure.
            focusView.setClickable(false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("appid", Config.appid);
            params.put("appkey", Config.appkey);
            params.put("cr_id", courseId);
            params.put("uid", uid);

            client.post(FOCUSURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {

                        // Code 1 means now followed, and any other code is shown as unfollowed. A
                        // missing "code" throws, which leaves the icon unchanged.
                        int code = response.getInt("code");

                        if (code == 1) {
                            Toast.makeText(CourseActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
                            focusView.setImageResource(R.mipmap.icon_focused_blcak);
                        } else {
                            Toast.makeText(CourseActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
                            focusView.setImageResource(R.mipmap.icon_focus);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    focusView.setClickable(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    focusView.setClickable(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    focusView.setClickable(true);
                }
            });
        }
    }


    /**
     * Reads data.pic and data.is_focus from the reply. No failure callback is overridden, so a
     * failed request leaves the banner empty and the icon as it was.
     */
    private void getPic(String url, String courseId) {
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("cr_id", courseId);
        params.put("uid", uid);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The page was closed before the answer came: Glide refuses a destroyed activity.
                if (isFinishing()) {
                    return;
                }

                try {
                    // If "data" or "pic" is missing, the exception also skips the follow-icon
                    // update below.
                    String url = response.getJSONObject("data").getString("pic");
                    Boolean is_focus = response.getJSONObject("data").getBoolean("is_focus");

                    Glide.with(CourseActivity.this).load(url).into(imageView);

                    if (is_focus) {
                        focusView.setImageResource(R.mipmap.icon_focused_blcak);
                    } else {
                        focusView.setImageResource(R.mipmap.icon_focus);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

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
        // Refreshes banner and follow icon each time the page returns to the foreground, for
        // example after coming back from the login page.
        getPic(URL, courseId);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initEvent() {
        linearLayout_comment.setOnClickListener(this);
        linearLayout_detail.setOnClickListener(this);
        linearLayout_info.setOnClickListener(this);
    }


    /**
     * Puts all three tabs in the inactive style; setTab calls it first so that exactly one tab
     * ends up highlighted.
     */
    private void resetStyle() {
        textView_comment.setTextAppearance(this, R.style.TabView);
        textView_comment.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));

        textView_detail.setTextAppearance(this, R.style.TabView);
        textView_detail.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));

        textView_info.setTextAppearance(this, R.style.TabView);
        textView_info.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
    }


    private void initView() {

        viewPager = (ViewPager) findViewById(R.id.id_top_viewpager);

        linearLayout_comment = (LinearLayout) findViewById(R.id.id_course_comment);
        linearLayout_info = (LinearLayout) findViewById(R.id.id_course_info);
        linearLayout_detail = (LinearLayout) findViewById(R.id.id_course_detail);

        textView_comment = (TextView) findViewById(R.id.id_text_comment);
        textView_detail = (TextView) findViewById(R.id.id_text_detail);
        textView_info = (TextView) findViewById(R.id.id_text_info);

        fragments = new ArrayList<Fragment>();

        Fragment info = InfoFragment.getInstance(courseId);
        Fragment detail = DetailFragment.getInstance(courseId);
        Fragment comment = CommentFragment.getInstance(courseId);
        fragments.add(info);
        fragments.add(detail);
        fragments.add(comment);


        // getItem hands back the prebuilt instances instead of creating new ones, so each page
        // keeps its courseId argument.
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

        // With three pages, a limit of 3 keeps every page alive, so switching tabs never recreates
        // a fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with swipes, which do not go through setSelect.
                int currentItem = viewPager.getCurrentItem();
                setTab(currentItem);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // Info maps to page 0, detail to page 1 and comment to page 2, matching the fragment list
        // order.
        switch (v.getId()) {
            case R.id.id_course_info:
                setSelect(0);
                break;
            case R.id.id_course_detail:
                setSelect(1);
                break;
            case R.id.id_course_comment:
                setSelect(2);
                break;
        }
    }

    private void setSelect(int position) {

        // 点击后不仅仅是颜色变化，同时改变ViewPager的图片
        setTab(position);
        // setCurrentItem fires onPageSelected only when the page actually changes. At startup the
        // pager is already on page 0, which is why setTab is called directly above.
        viewPager.setCurrentItem(position);
    }

    private void setTab(int position) {
        // 每次选中之前先清楚掉上次的选中状态
        resetStyle();
        // A position outside 0–2 leaves all tabs in the reset style.
        switch (position) {
            case 0:
                textView_info.setTextAppearance(this, R.style.TabView_active);
                textView_info.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 1:
                textView_detail.setTextAppearance(this, R.style.TabView_active);
                textView_detail.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 2:
                textView_comment.setTextAppearance(this, R.style.TabView_active);
                textView_comment.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
        }
    }
}
