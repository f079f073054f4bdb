/*
 * Shows one MineCircleFragment page, built with "focus", in a ViewPager under a single tab label.
 * Tapping the label calls setSelect(0), which styles it and moves the pager there. Scrolling
 * restyles the label from the pager's current item through onPageScrolled, after resetStyle has
 * restored the idle look.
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

import com.zaldanix.fragment.MineCircleFragment;

import java.util.ArrayList;
import java.util.List;

public class MineCircleActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Holds one fragment, so the pager has exactly one page, at index 0.
     */
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter;
    private LinearLayout linearLayout_focus;
    private TextView textView_focus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_circle);
        initView();
        initEvent();
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initEvent() {
        linearLayout_focus.setOnClickListener(this);
    }

    /*
    还原标签颜色
     */
    private void resetStyle() {
        textView_focus.setTextAppearance(this, R.style.TabView);
        textView_focus.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.id_mine_circle_viewpager);
        linearLayout_focus = (LinearLayout) findViewById(R.id.linear_mine_circle_focus);
        textView_focus = (TextView) findViewById(R.id.text_mine_circle_focus);
        fragments = new ArrayList<>();
        Fragment focusCircleFragment = MineCircleFragment.getInstance("focus");
        fragments.add(focusCircleFragment);
        // getItem returns the pre-built fragment from the list, and getCount is the list size, 1.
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
                // With one page the current item is always 0, so every scroll callback marks the
                // focus label active again.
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

        switch (v.getId()) {
            case R.id.linear_mine_circle_focus:
                setSelect(0);
                break;
            default:
                break;
        }
    }

    /**
     * Only index 0 is ever passed; the label is styled before the pager moves.
     */
    private void setSelect(int i) {
        setTab(i);
        viewPager.setCurrentItem(i);
    }

    /**
     * Index 0 gets the TabView_active style and the shape_border background; any other index
     * leaves the label idle.
     */
    private void setTab(int i) {
        resetStyle();
        switch (i) {
            case 0:
                textView_focus.setTextAppearance(this, R.style.TabView_active);
                textView_focus.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            default:
                break;
        }
    }
}
