// Stand-in for the CycleViewPager library's cn.androiddevelop.cycleviewpager.lib.CycleViewPager (not
// served by any registry), with what FindFragment uses: a framework Fragment whose root view (built
// in code) is a FrameLayout holding a ViewPager of the given ImageViews and a row of indicator dots.
// When cycling, the views are the ads with a copy of the last one in front and of the first one
// behind (as FindFragment builds them); landing on a copy jumps to the page it copies.
package cn.androiddevelop.cycleviewpager.lib;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldanix.common.ADInfo;

import java.util.List;

public class CycleViewPager extends Fragment {
    private ViewPager viewPager;
    private LinearLayout indicator;
    private List<ImageView> views;
    private List<ADInfo> infos;
    private boolean cycle;
    private boolean wheel;
    private int time = 5000;
    private final Handler handler = new Handler();
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!wheel || views == null || views.size() < 2) {
                return;
            }
            wrap();
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % views.size(), true);
            handler.postDelayed(this, time);
        }
    };

    public interface ImageCycleViewListener {
        void onImageClick(ADInfo info, int position, View imageView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        viewPager = new ViewPager(getActivity());
        root.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(getActivity());
        int pad = dp(6);
        indicator.setPadding(pad, pad, pad, pad);
        root.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(realIndex(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    wrap();
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(next);
        super.onDestroy();
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public boolean isCycle() {
        return cycle;
    }

    public void setData(List<ImageView> views, List<ADInfo> infos, final ImageCycleViewListener listener) {
        this.views = views;
        this.infos = infos;
        for (int i = 0; i < views.size(); i++) {
            final int index = i;
            views.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int real = realIndex(index);
                    // Positions count the leading copy when cycling.
                    listener.onImageClick(CycleViewPager.this.infos.get(real), cycle ? real + 1 : real, v);
                }
            });
        }
        indicator.removeAllViews();
        for (int i = 0; i < infos.size(); i++) {
            View dot = new View(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.leftMargin = dp(4);
            indicator.addView(dot, lp);
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return CycleViewPager.this.views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = CycleViewPager.this.views.get(position);
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setCurrentItem(cycle && views.size() > 1 ? 1 : 0, false);
        showIndicator(realIndex(viewPager.getCurrentItem()));
    }

    public void setWheel(boolean wheel) {
        this.wheel = wheel;
        handler.removeCallbacks(next);
        if (wheel) {
            handler.postDelayed(next, time);
        }
    }

    public void setTime(int time) {
        this.time = time;
        setWheel(wheel);
    }

    public void setIndicatorCenter() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicator.setLayoutParams(lp);
    }

    // Index in infos of the page at position.
    private int realIndex(int position) {
        int n = infos.size();
        return cycle ? (position - 1 + n) % n : position;
    }

    // From a copy page to the page it copies, without animation.
    private void wrap() {
        int last = views.size() - 1;
        int position = viewPager.getCurrentItem();
        if (cycle && last > 1 && (position == 0 || position == last)) {
            viewPager.setCurrentItem(position == 0 ? last - 1 : 1, false);
        }
    }

    private void showIndicator(int selected) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == selected ? Color.WHITE : 0x80ffffff);
            indicator.getChildAt(i).setBackgroundDrawable(d);
        }
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
