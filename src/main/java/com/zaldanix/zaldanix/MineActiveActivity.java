/*
 * Shows two MineActiveFragment pages in a ViewPager, one built with "" and one with "apply", under
 * two tab labels. Tapping a label calls setSelect, which styles that label and moves the pager.
 * Swiping fires onPageScrolled, which restyles the labels from the pager's current item so they
 * follow the page. Each restyle first puts both labels back to idle through resetStyle.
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

import com.zaldanix.fragment.MineActiveFragment;

import java.util.ArrayList;
import java.util.List;

public class MineActiveActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * The order in this list is the page index: 0 belongs to the create label and 1 to the focus
     * label.
     */
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter;
    private LinearLayout linearLayout_create, linearLayout_focus;
    private TextView textView_create, textView_focus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_active);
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
        linearLayout_create.setOnClickListener(this);
        linearLayout_focus.setOnClickListener(this);
    }

    /*
    还原标签颜色
     */
    private void resetStyle() {
        textView_create.setTextAppearance(this, R.style.TabView);
        textView_create.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
        textView_focus.setTextAppearance(this, R.style.TabView);
        textView_focus.setBackground(ContextCompat.getDrawable(this, R.mipmap.popbg));
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.id_mine_circle_viewpager);
        linearLayout_create = (LinearLayout) findViewById(R.id.linear_mine_circle_create);
        linearLayout_focus = (LinearLayout) findViewById(R.id.linear_mine_circle_focus);
        textView_create = (TextView) findViewById(R.id.text_mine_circle_create);
        textView_focus = (TextView) findViewById(R.id.text_mine_circle_focus);
        fragments = new ArrayList<>();
        Fragment createCircleFragment = MineActiveFragment.getInstance("");
        Fragment focusCircleFragment = MineActiveFragment.getInstance("apply");
        fragments.add(createCircleFragment);
        fragments.add(focusCircleFragment);
        // getItem hands back the pre-built fragments by position, and the count is the list size,
        // 2.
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
                // Uses the pager's current item, not the scroll position, so the highlight follows
                // the page the pager considers current on every scroll callback.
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
            case R.id.linear_mine_circle_create:
                setSelect(0);
                break;
            case R.id.linear_mine_circle_focus:
                setSelect(1);
                break;
            default:
                break;
        }
    }

    /**
     * The label is styled first; the scroll callbacks caused by setCurrentItem then restyle it
     * again from the current item.
     */
    private void setSelect(int i) {
        setTab(i);
        viewPager.setCurrentItem(i);
    }

    /**
     * Any index other than 0 or 1 leaves both labels in the idle style.
     */
    private void setTab(int i) {
        resetStyle();
        switch (i) {
            case 0:
                textView_create.setTextAppearance(this, R.style.TabView_active);
                textView_create.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            case 1:
                textView_focus.setTextAppearance(this, R.style.TabView_active);
                textView_focus.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border));
                break;
            default:
                break;
        }
    }
}
