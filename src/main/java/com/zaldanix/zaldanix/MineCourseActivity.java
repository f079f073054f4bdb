/*
 * Shows the user's courses in two swipeable pages, made by MineCourseFragment with the keys "pay"
 * and "fav", under two tab headers that track the current page. initView builds the pager and its
 * fragments before initEvent wires the headers, because the listeners use the views initView looks
 * up. A header tap goes through setSelect, and a swipe reaches setTab through the page listener.
 * Either way the headers are first reset and then one of them is marked active.
 */
package com.zaldanix.zaldanix;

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

import com.zaldanix.fragment.MineCourseFragment;

import java.util.ArrayList;
import java.util.List;

public class MineCourseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Page order comes from insertion order: index 0 is the "pay" fragment under the apply header,
     * and index 1 is the "fav" fragment under the collect header.
     */
    private List<Fragment> fragments;
    private FragmentPagerAdapter adapter;


    private LinearLayout linearLayout_apply;
    private LinearLayout linearLayout_collect;
    private TextView textView_apply;
    private TextView textView_collect;
    private ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_course);
        initView();
        initEvent();


        // 返回上一页
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }

    private void initEvent() {
        linearLayout_apply.setOnClickListener(this);
        linearLayout_collect.setOnClickListener(this);
    }


    /**
     * Puts both headers back to the plain TabView look with the popbg background, so setTab only
     * has to mark the selected one.
     */
    private void resetStyle() {
        textView_apply.setTextAppearance(this, R.style.TabView);
        textView_apply.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));

        textView_collect.setTextAppearance(this, R.style.TabView);
        textView_collect.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));


    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.id_mine_viewpager);

        linearLayout_apply = (LinearLayout) findViewById(R.id.linear_course_apply);
        linearLayout_collect = (LinearLayout) findViewById(R.id.linear_course_collect);

        textView_apply = (TextView) findViewById(R.id.text_course_apply);
        textView_collect = (TextView) findViewById(R.id.text_course_collect);


        fragments = new ArrayList<>();

        Fragment fragment1 = MineCourseFragment.getInstance("pay");
        Fragment fragment2 = MineCourseFragment.getInstance("fav");

        fragments.add(fragment1);
        fragments.add(fragment2);

        // Returns the prebuilt fragments by position, so getCount is the list size, two here.
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Restyles from the pager's current item rather than from the scroll offset, so
                // the active header changes only once the current item changes. It runs on every
                // scroll callback of a swipe.
                int currentItem = viewPager.getCurrentItem();
                setTab(currentItem);
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Header ids map to page indices: apply to 0 and collect to 1. Any other id does nothing.
        switch (v.getId()) {
            case R.id.linear_course_apply:
                setSelect(0);
                break;
            case R.id.linear_course_collect:
                setSelect(1);
                break;
            default:
                break;
        }
    }

    /**
     * Restyles the headers before moving the pager, so the tapped header is marked right away.
     */
    private void setSelect(int i) {
        setTab(i);
        viewPager.setCurrentItem(i);
    }

    /**
     * An index other than 0 or 1 leaves both headers in the reset style.
     */
    private void setTab(int i) {
        resetStyle();
        switch (i) {
            case 0:
                textView_apply.setTextAppearance(this, R.style.TabView_active);
                textView_apply.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 1:
                textView_collect.setTextAppearance(this, R.style.TabView_active);
                textView_collect.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            default:
                break;
        }
    }
}
