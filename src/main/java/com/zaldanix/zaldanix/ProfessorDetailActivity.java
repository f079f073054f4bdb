/*
 * Shows one expert's profile page. The expert id arrives as the "pf_id" intent extra, and getData
 * posts it with the app credentials and the stored uid; the JSON reply fills the header views, the
 * service icons and the follow icon. Below the header, a ViewPager holds four fragments (intro,
 * course, comment, topic), and the tab strip and pager stay in step through setSelect and setTab,
 * which use the same 0–3 index order. professorFocus sends a follow toggle for the same pf_id and
 * uid, and sends guests to the login screen instead. initView has to run before initEvent, because
 * initEvent attaches listeners to the tab layouts that initView looks up.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.fragment.ProfessorCommentFragment;
import com.zaldanix.fragment.ProfessorCourseFragment;
import com.zaldanix.fragment.ProfessorIntroFragment;
import com.zaldanix.fragment.ProfessorTopicFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专家详情
 */
public class ProfessorDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Pages for the pager in tab order; indexes 0–3 here must match the cases in onClick and
     * setTab.
     */
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter;
    private LinearLayout linearLayout_topic, linearLayout_intro, linearLayout_course, linearLayout_comment;
    private TextView textView_topic, textView_intro, textView_course, textView_comment;
    private ImageView imageView, focusView;
    private ImageView service1, service2, service3, service4;
    private TextView pf_name, pf_area, pf_fans, pf_score, pf_classrooms;
    private String pf_name_str;

    /**
     * User id from User.uid; an empty string means nobody is logged in, which professorFocus
     * checks. Both requests send it together with pf_id.
     */
    private String uid;
    private String pf_id;
    private String URL = Config.protop;
    private String FOCUSURL = Config.profocus;
    private CustomProgressDialog progressDialog = null;
    /**
     * Follow state from the latest profile reply; onResume and getData choose the follow icon from
     * it. It is a boxed Boolean that starts as false, so the white icon shows until a reply
     * arrives.
     */
    private Boolean is_focus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor_detail);

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfessorDetailActivity.this.finish();
            }
        });

        // Built once per activity; getData dismisses it only after a reply has been parsed into
        // every header view.
        progressDialog = ToolUntils.mask(ProfessorDetailActivity.this);
        uid = User.uid(this);

        imageView = (ImageView) findViewById(R.id.profile_image);
        pf_name = (TextView) findViewById(R.id.id_pf_name);
        pf_area = (TextView) findViewById(R.id.id_pf_area);
        pf_fans = (TextView) findViewById(R.id.id_pf_fans);
        pf_score = (TextView) findViewById(R.id.id_pf_score);
        pf_classrooms = (TextView) findViewById(R.id.id_pf_classrooms);

        service1 = (ImageView) findViewById(R.id.id_pf_service1);
        service2 = (ImageView) findViewById(R.id.id_pf_service2);
        service3 = (ImageView) findViewById(R.id.id_pf_service3);
        service4 = (ImageView) findViewById(R.id.id_pf_service4);
        focusView = (ImageView) findViewById(R.id.id_pf_focus);

        // Read before getData and initView, since the request and the fragment factories both use
        // it; getStringExtra gives null when the extra is absent.
        pf_id = getIntent().getStringExtra("pf_id");
        getData(URL, pf_id);

        // Order matters: initEvent uses the layout fields that initView assigns, and calling it
        // first would dereference null.
        initView();
        initEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and each time the page comes back, so the profile is fetched again
        // on every resume. The icon chosen here uses is_focus from the last handled reply, and
        // getData sets it again when its own answer arrives.
        getData(URL, pf_id);
        if (is_focus) {
            focusView.setImageResource(R.mipmap.icon_focused);
        } else {
            focusView.setImageResource(R.mipmap.icon_focus_white);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 关注
     */

    public void professorFocus(View v) {
        // The uid is read again here instead of using the value from onCreate, so a login made
        // after the page opened is picked up. An empty uid opens LoginActivity with "action" 1 and
        // sends no toggle.
        uid = User.uid(this);
        if ("".equals(uid)) {
            Intent intent = new Intent(ProfessorDetailActivity.this, LoginActivity.class);
            intent.putExtra("action", 1);
            startActivity(intent);
        } else {
            // Clicks are blocked until the toggle response is handled, so taps cannot send
            // overlapping toggles. Clicks are enabled again after the success handler, whether or
            // not the JSON parsed, and after a failed request.
            focusView.setClickable(false);
            // Sends the same pf_id/uid pair as getData; the new state shown comes from the
            // server's reply code, not from flipping is_focus locally.
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("appid", Config.appid);
            params.put("appkey", Config.appkey);
            params.put("pf_id", pf_id);
            params.put("uid", uid);
            client.post(FOCUSURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int code = response.getInt("code");
                        // Code 1 means the expert is now followed, and any other code is shown as
                        // unfollowed. For example, a reply of {"code":0} shows the cancel toast
                        // and turns the icon white. is_focus keeps its value until the next
                        // getData reply.
                        if (code == 1) {
                            Toast.makeText(ProfessorDetailActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
                            focusView.setImageResource(R.mipmap.icon_focused);
                        } else {
                            Toast.makeText(ProfessorDetailActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
                            focusView.setImageResource(R.mipmap.icon_focus_white);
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
     * Posts the expert id and uid to the given url and copies the "data" fields into the header. A
     * missing key throws JSONException, which stops filling at that point: views set before it
     * keep the new values, and later ones keep their old values. Only onSuccess is overridden, so
     * a failed request leaves the page unchanged.
     */
    private void getData(String url, String pf_id) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("pf_id", pf_id);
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
                    JSONObject jsonObject = response.getJSONObject("data");
                    // Read before the other fields, so the follow state updates even if a later
                    // key is missing.
                    is_focus = jsonObject.getBoolean("is_focus");
                    String url = jsonObject.getString("head_url");

                    // The service ids are copied into a list so contains() can test them. For
                    // example, a service_arr of [2,4] makes service2 and service4 visible and
                    // leaves the other two untouched.
                    ArrayList<Integer> service_arr = new ArrayList<>();
                    JSONArray arr = jsonObject.getJSONArray("service_arr");
                    for (int j = 0; j < arr.length(); j++) {
                        service_arr.add(arr.getInt(j));
                    }
                    // Glide fetches head_url asynchronously and puts the image into imageView when
                    // it loads.
                    Glide.with(ProfessorDetailActivity.this).load(url).into(imageView);
                    pf_name_str = jsonObject.getString("pf_name");
                    pf_name.setText(pf_name_str);
                    pf_area.setText(jsonObject.getString("area"));
                    pf_fans.setText(jsonObject.getString("pf_fans"));
                    pf_score.setText(jsonObject.getString("pf_score"));
                    pf_classrooms.setText(jsonObject.getString("pf_classrooms"));
                    //service状态在列表显示
                    if (service_arr.contains(1)) {
                        service1.setVisibility(View.VISIBLE);
                    }
                    if (service_arr.contains(2)) {
                        service2.setVisibility(View.VISIBLE);
                    }
                    if (service_arr.contains(3)) {
                        service3.setVisibility(View.VISIBLE);
                    }
                    if (service_arr.contains(4)) {
                        service4.setVisibility(View.VISIBLE);
                    }
                    //关注
                    if (is_focus) {
                        focusView.setImageResource(R.mipmap.icon_focused);
                    } else {
                        focusView.setImageResource(R.mipmap.icon_focus_white);
                    }

                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * All four tab layouts share this activity's onClick, which tells them apart by view id.
     */
    private void initEvent() {
        linearLayout_comment.setOnClickListener(this);
        linearLayout_course.setOnClickListener(this);
        linearLayout_intro.setOnClickListener(this);
        linearLayout_topic.setOnClickListener(this);
    }

    /**
     * Puts every tab label back to the TabView style and the popbg background. setTab calls it
     * first, so at most one label is active afterwards.
     */
    private void resetStyle() {
        textView_comment.setTextAppearance(this, R.style.TabView);
        textView_comment.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
        textView_course.setTextAppearance(this, R.style.TabView);
        textView_course.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
        textView_intro.setTextAppearance(this, R.style.TabView);
        textView_intro.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
        textView_topic.setTextAppearance(this, R.style.TabView);
        textView_topic.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.id_top_viewpager);
        linearLayout_comment = (LinearLayout) findViewById(R.id.id_professor_comment);
        linearLayout_topic = (LinearLayout) findViewById(R.id.id_professor_topic);
        linearLayout_intro = (LinearLayout) findViewById(R.id.id_professor_intro);
        linearLayout_course = (LinearLayout) findViewById(R.id.id_professor_course);

        textView_comment = (TextView) findViewById(R.id.id_text_comment);
        textView_intro = (TextView) findViewById(R.id.id_text_intro);
        textView_course = (TextView) findViewById(R.id.id_text_course);
        textView_topic = (TextView) findViewById(R.id.id_text_topic);

        //传递参数pf_id
        fragments = new ArrayList<>();
        Fragment intro = ProfessorIntroFragment.getInstance(pf_id);
        Fragment course = ProfessorCourseFragment.getInstance(pf_id);
        Fragment comment = ProfessorCommentFragment.getInstance(pf_id);
        Fragment topic = new ProfessorTopicFragment();


        fragments.add(intro);
        fragments.add(course);
        fragments.add(comment);
        fragments.add(topic);

        // Serves the prebuilt fragments list instead of creating pages on demand, so getItem's
        // position is always an index from 0 to 3.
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
        // A limit of 4 is at least the page count minus one (3), so all four pages stay attached
        // once created and are not rebuilt when swiping away.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Sets the highlight from getCurrentItem() on every scroll callback, so swiping
                // and tapping both end with the shown page's tab active; onPageSelected is left
                // empty.
                int currentItem = viewPager.getCurrentItem();
                setTab(currentItem);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Maps each tab layout id to its page index in the fragments list; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.id_professor_intro:
                setSelect(0);
                break;
            case R.id.id_professor_course:
                setSelect(1);
                break;
            case R.id.id_professor_comment:
                setSelect(2);
                break;
            case R.id.id_professor_topic:
                setSelect(3);
                break;
            default:
                break;
        }
    }

    /**
     * Styles the tab first, then moves the pager; the resulting scroll callbacks call setTab again
     * with the current item.
     */
    private void setSelect(int position) {
        setTab(position);
        viewPager.setCurrentItem(position);
    }

    /**
     * Activates the label for positions 0 to 3; any other position leaves every label inactive
     * after resetStyle.
     */
    private void setTab(int position) {
        resetStyle();
        switch (position) {
            case 0:
                textView_intro.setTextAppearance(this, R.style.TabView_active);
                textView_intro.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 1:
                textView_course.setTextAppearance(this, R.style.TabView_active);
                textView_course.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 2:
                textView_comment.setTextAppearance(this, R.style.TabView_active);
                textView_comment.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 3:
                textView_topic.setTextAppearance(this, R.style.TabView_active);
                textView_topic.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            default:
                break;
        }
    }
}
