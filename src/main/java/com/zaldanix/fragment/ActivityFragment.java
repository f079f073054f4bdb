/*
 * Shows a two-tab screen whose pages come from ActiveTypeFragment, with two tab labels kept in
 * step with a ViewPager. initView builds the pages and the pager, and onCreateView then wires the
 * tab clicks and two image buttons that only show a toast. A tab click goes through setSelect,
 * which restyles the tabs and moves the pager. Every pager scroll callback restyles the tabs again
 * from the pager's current item.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.adapter.CircleAdapter;
import com.zaldanix.common.Circle;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFragment extends Fragment implements View.OnClickListener {

    private View view;
    /**
     * Tab labels: nearbyBtn is paired with page 0 and hotBtn with page 1, both in setTab and in
     * onClick.
     */
    private TextView nearbyBtn,hotBtn;

    private ViewPager viewPager;
    /**
     * The order of this list fixes the page indices that setTab and onClick rely on.
     */
    private List<Fragment> fragments;
    private FragmentPagerAdapter adapter;

    private ListView listView;
    private CircleAdapter circleAdapter;
    private ArrayList<Circle> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initView looks up every child view through it, so it must be
        // assigned before initView runs.
        view = inflater.inflate(R.layout.tab_activity,container,false);
        // Must run before the listeners below are set, because it is what assigns hotBtn and
        // nearbyBtn.
        initView();

        hotBtn.setOnClickListener(this);
        nearbyBtn.setOnClickListener(this);
        ImageView im = (ImageView)view.findViewById(R.id.id_build_location);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(),"该功能正在开发中",Toast.LENGTH_SHORT).show();
            }
        });
        ImageView cr = (ImageView)view.findViewById(R.id.id_build_create);
        cr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(),"该功能正在开发中",Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Puts both tabs in the inactive look: the CircleTab style on an opaque grey background.
     * setTab calls this first, so at most one tab ends up highlighted.
     */
    private void resetStyle() {
        hotBtn.setTextAppearance(getActivity(), R.style.CircleTab);
        nearbyBtn.setTextAppearance(getActivity(), R.style.CircleTab);
        hotBtn.setBackgroundColor(0xff999999);
        nearbyBtn.setBackgroundColor(0xff999999);
    }

    private void initView() {
        viewPager = (ViewPager)view.findViewById(R.id.id_active_viewpager);
        hotBtn = (TextView)view.findViewById(R.id.id_circle_hot);
        nearbyBtn = (TextView)view.findViewById(R.id.id_circle_nearby);

        fragments = new ArrayList<>();

        Fragment hot = ActiveTypeFragment.getInstance("hot");
        Fragment nearby = ActiveTypeFragment.getInstance("area");

        // The "area" page is added first, so it is page 0 and lines up with nearbyBtn. Swapping
        // these two adds would highlight the wrong tab.
        fragments.add(nearby);
        fragments.add(hot);

        // Uses the child fragment manager because the pages are nested inside this fragment;
        // getItem and getCount read straight from fragments.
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
                // Reads getCurrentItem instead of the position argument, so during a drag the
                // highlight stays on the settled page. It is re-applied on every scroll frame.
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

    /**
     * Any position other than 0 or 1 leaves both tabs inactive.
     */
    private void setTab(int position) {
        resetStyle();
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
        // Styling first gives the tap an immediate highlight; the scroll callbacks fired by
        // setCurrentItem then re-apply it from the pager's current item.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onClick(View v) {
        // Maps each tab label's view id to its page index, so nearby is 0 and hot is 1.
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
