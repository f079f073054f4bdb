/*
 * Builds the circle tab from tab_circle: a ViewPager over two CircleTypeFragment pages with a
 * TextView tab for each. Tab clicks go through setSelect, which styles the tab and moves the
 * pager. Swipes reach setTab through the pager's scroll callback. setTab always resets both tabs
 * to the inactive style and grey background before marking the tab for the given page.
 */
package com.zaldanix.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The circle tab: two lists of circles, nearby and hot, in a ViewPager with a TextView tab above
 * them. Tapping a tab or swiping keeps the tab style and the visible page in step.
 */
public class CircleFragment extends Fragment implements View.OnClickListener {

    private View view;
    private TextView nearbyBtn,hotBtn;

    private ViewPager viewPager;
    private List<Fragment> fragments;
    private FragmentPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before the listeners are set because it assigns hotBtn and nearbyBtn.
        view = inflater.inflate(R.layout.tab_circle,container,false);
        initView();

        hotBtn.setOnClickListener(this);
        nearbyBtn.setOnClickListener(this);
        return view;
    }

    private void resetStyle() {
        hotBtn.setTextAppearance(getActivity(), R.style.CircleTab);
        nearbyBtn.setTextAppearance(getActivity(), R.style.CircleTab);
        // Inactive tabs get an opaque grey background, and setTab turns the active one
        // transparent.
        hotBtn.setBackgroundColor(0xff999999);
        nearbyBtn.setBackgroundColor(0xff999999);
    }

    private void initView() {
        viewPager = (ViewPager)view.findViewById(R.id.id_circle_viewpager);
        hotBtn = (TextView)view.findViewById(R.id.id_circle_hot);
        nearbyBtn = (TextView)view.findViewById(R.id.id_circle_nearby);

        fragments = new ArrayList<>();

        // Page 0 is nearby and 1 is hot, the indices setTab and onClick use.
        fragments.add(CircleTypeFragment.getInstance("area"));
        fragments.add(CircleTypeFragment.getInstance("hot"));

        // The child fragment manager makes the pages children of this fragment; getItem hands back
        // the same instances from the list for each position.
        adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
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
                // Reads getCurrentItem rather than position because, during a scroll, position is
                // the page at the left edge of the visible area, not the chosen one. The tabs are
                // restyled on every scroll callback.
                setTab(viewPager.getCurrentItem());
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setTab(int position) {
        resetStyle();
        // Any position other than 0 or 1 leaves both tabs inactive.
        switch (position) {
            case 0:
                nearbyBtn.setTextAppearance(getActivity(), R.style.CircleTab_active);
                nearbyBtn.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                hotBtn.setTextAppearance(getActivity(), R.style.CircleTab_active);
                hotBtn.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    private void setSelect(int position) {
        setTab(position);
        // Moving the pager can fire onPageScrolled, which calls setTab again with the pager's
        // current item.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_circle_nearby:
                setSelect(0);
                break;
            case R.id.id_circle_hot:
                setSelect(1);
                break;
        }
    }
}
