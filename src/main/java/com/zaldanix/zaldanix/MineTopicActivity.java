/*
 * Two-tab screen whose ViewPager holds two MineTopicFragment pages, built with "create" and "fav".
 * Tapping a tab header goes through setSelect, which styles the header and moves the pager.
 * Swiping drives onPageScrolled, which restyles the headers from the pager's current item. setTab
 * always calls resetStyle first and then marks at most one header active, so one tab looks
 * selected at a time.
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

import com.zaldanix.fragment.MineTopicFragment;

import java.util.ArrayList;
import java.util.List;

public class MineTopicActivity extends FragmentActivity implements View.OnClickListener {
	private ViewPager viewPager;
	private LinearLayout linearLayout_create;
	private LinearLayout linearLayout_focus;
	private TextView textView_create;
	private TextView textView_focus;

	private List<Fragment> fragments;
	private FragmentPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_topic);
		initView();
		initEvent();
		ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
		reBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MineTopicActivity.this.finish();
			}
		});
	}

	private void initEvent() {
		linearLayout_create.setOnClickListener(this);
		linearLayout_focus.setOnClickListener(this);
	}
	private void resetStyle() {
		textView_create.setTextAppearance(this,R.style.TabView);
		textView_create.setBackground(ContextCompat.getDrawable(this,R.mipmap.popbg));
		textView_focus.setTextAppearance(this,R.style.TabView);
		textView_focus.setBackground(ContextCompat.getDrawable(this,R.mipmap.popbg));
	}
	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.id_mine_circle_viewpager);
		linearLayout_create = (LinearLayout) findViewById(R.id.linear_mine_circle_create);
		linearLayout_focus = (LinearLayout) findViewById(R.id.linear_mine_circle_focus);
		textView_create = (TextView) findViewById(R.id.text_mine_circle_create);
		textView_focus = (TextView) findViewById(R.id.text_mine_circle_focus);

		fragments = new ArrayList<>();
		// The order added to fragments fixes page indexes: 0 is "create" and 1 is "fav", matching
		// the cases in setTab and onClick.
		Fragment create = MineTopicFragment.getInstance("create");
		Fragment focus = MineTopicFragment.getInstance("fav");

		fragments.add(create);
		fragments.add(focus);

		// Serves the fixed list by index, so getCount is 2 and the pages are never rebuilt from
		// new instances here.
		adapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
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
				// Uses getCurrentItem rather than the scroll position, so the highlight follows
				// the page the pager has settled on, not the leftmost page visible mid-drag. This
				// runs on every scroll frame.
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
	private void setSelect(int position) {
		// The tab is styled before the pager moves; the scroll callbacks that follow set the same
		// tab again.
		setTab(position);
		viewPager.setCurrentItem(position);
	}
	private void setTab(int position) {
		// Clearing both headers first stops the previous highlight from staying on.
		resetStyle(); // 默认没选中
		switch (position) {
			case 0:
				textView_create.setTextAppearance(this,R.style.TabView_active);
				textView_create.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_border));
				break;
			case 1:
				textView_focus.setTextAppearance(this,R.style.TabView_active);
				textView_focus.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_border));
				break;
			// Any other index leaves both headers in the unselected style.
			default:
				break;
		}
	}

}
