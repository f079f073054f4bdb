/*
 * Hosts a five-tab home screen whose fragments share the R.id.id_content container and are
 * switched by hiding all of them and showing one in a single transaction. onCreate binds the
 * views, makes this activity the click listener of the five tab layouts, recovers fragments by tag
 * and selects the tab named by the "tab" extra. A tab click first resets every icon and label to
 * the idle look, then setSelect creates the fragment on its first visit and highlights its tab.
 * The class also keeps a static LruCacheUtils cache, opened on each resume and flushed on each
 * pause, and finishes only after two Back presses within 2 seconds.
 */
package com.zaldanix.zaldanix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.fragment.ActivityFragment;
import com.zaldanix.fragment.CircleFragment;
import com.zaldanix.fragment.CourseFragment;
import com.zaldanix.fragment.FindFragment;
import com.zaldanix.fragment.MineFragment;

import libcore.io.LruCacheUtils;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Starts at 0, so the first Back press always shows the toast, because the current time minus
     * 0 far exceeds 2000.
     */
    private long mExitTime;//退出记时

    //五个Fragment
    private Fragment circle_fragment;
    private Fragment course_fragment;
    private Fragment find_fragment;
    private Fragment mine_fragment;
    private Fragment active_fragment;

    //五个导航按钮
    private LinearLayout tab_circle;
    private LinearLayout tab_course;
    private LinearLayout tab_find;
    private LinearLayout tab_mine;
    private LinearLayout tab_active;

    //五个按钮的图片
    private ImageButton button_circle;
    private ImageButton button_course;
    private ImageButton button_find;
    private ImageButton button_mine;
    private ImageButton button_active;

    //五个TextView
    private TextView text_circle;
    private TextView text_course;
    private TextView text_find;
    private TextView text_mine;
    private TextView text_active;

    /**
     * Static, so other classes can reach it as MainActivity.lruCacheUtils. It stays null until the
     * first onResume; onPause always follows onResume, so the flush there sees it assigned.
     */
    public static LruCacheUtils lruCacheUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initEvent();
        // After a recreation the fragment manager has brought back the fragments added before;
        // they are found by tag so that setSelect hides and shows them instead of adding more.
        FragmentManager fm = getSupportFragmentManager();
        find_fragment = fm.findFragmentByTag("find");
        circle_fragment = fm.findFragmentByTag("circle");
        course_fragment = fm.findFragmentByTag("course");
        mine_fragment = fm.findFragmentByTag("mine");
        active_fragment = fm.findFragmentByTag("active");
        // Defaults to 0, the find tab. The indices are 0 find, 1 circle, 2 course, 3 mine,
        // 4 activity, which is not the field order. Any other value adds no fragment and
        // highlights no tab.
        int tab = getIntent().getIntExtra("tab", 0);
        setSelect(tab);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lruCacheUtils.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lruCacheUtils = LruCacheUtils.getInstance();
        // Opens a cache named "temp" capped at 10 * 1024 * 1024 = 10,485,760 bytes, once on every
        // resume.
        lruCacheUtils.open(MainActivity.this, "temp", 10 * 1024 * 1024);
    }

    @Override
    protected void onStop() {
        // Only delegates; the cache is flushed in onPause, not here.
        super.onStop();
    }

    private void initEvent() {

        tab_circle.setOnClickListener(this);
        tab_course.setOnClickListener(this);
        tab_find.setOnClickListener(this);
        tab_mine.setOnClickListener(this);
        tab_active.setOnClickListener(this);


    }

    private void initView() {

        tab_circle = (LinearLayout) findViewById(R.id.tab_circle);
        tab_course = (LinearLayout) findViewById(R.id.tab_course);
        tab_find = (LinearLayout) findViewById(R.id.tab_find);
        tab_mine = (LinearLayout) findViewById(R.id.tab_mine);
        tab_active = (LinearLayout) findViewById(R.id.tab_active);
        button_circle = (ImageButton) findViewById(R.id.button_circle);
        button_course = (ImageButton) findViewById(R.id.button_course);
        button_find = (ImageButton) findViewById(R.id.button_find);
        button_mine = (ImageButton) findViewById(R.id.button_mine);
        button_active = (ImageButton) findViewById(R.id.button_active);
        text_circle = (TextView) findViewById(R.id.text_circle);
        text_course = (TextView) findViewById(R.id.text_course);
        text_find = (TextView) findViewById(R.id.text_find);
        text_mine = (TextView) findViewById(R.id.text_mine);
        text_active = (TextView) findViewById(R.id.text_active);

    }

    /**
     * Hides every fragment that exists, then adds or shows the chosen one in the same transaction,
     * so only the chosen one is left visible. It only sets the active look on the chosen tab;
     * onClick clears the others through resetImgs first. An index outside 0 to 4 commits a
     * transaction that only hides.
     */
    private void setSelect(int i) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragment(transaction);
        switch (i) {

            case 0:
                if (find_fragment == null) {
                    find_fragment = new FindFragment();
                    // The "find" tag is the same one onCreate looks up, so a recreated activity
                    // shows the restored fragment instead of adding a second one.
                    transaction.add(R.id.id_content, find_fragment, "find");
                } else {
                    transaction.show(find_fragment);
                }
                button_find.setImageResource(R.mipmap.icon_active_find);
                // 0xffff7084 is the ARGB active label colour; resetImgs uses 0xff666666 for idle
                // labels.
                text_find.setTextColor(0xffff7084);
                break;
            case 1:
                if (circle_fragment == null) {
                    circle_fragment = new CircleFragment();
                    transaction.add(R.id.id_content, circle_fragment, "circle");
                } else {
                    transaction.show(circle_fragment);
                }
                button_circle.setImageResource(R.mipmap.icon_active_circle);
                text_circle.setTextColor(0xffff7084);
                break;
            case 2:
                if (course_fragment == null) {
                    course_fragment = new CourseFragment();
                    transaction.add(R.id.id_content, course_fragment, "course");
                } else {
                    transaction.show(course_fragment);
                }
                button_course.setImageResource(R.mipmap.icon_active_course);
                text_course.setTextColor(0xffff7084);
                break;
            case 3:
                if (mine_fragment == null) {
                    mine_fragment = new MineFragment();
                    transaction.add(R.id.id_content, mine_fragment, "mine");
                } else {
                    transaction.show(mine_fragment);
                }
                button_mine.setImageResource(R.mipmap.icon_active_mine);
                text_mine.setTextColor(0xffff7084);
                break;
            case 4:
                if (active_fragment == null) {
                    active_fragment = new ActivityFragment();
                    transaction.add(R.id.id_content, active_fragment, "active");
                } else {
                    transaction.show(active_fragment);
                }
                button_active.setImageResource(R.mipmap.icon_active_active);
                text_active.setTextColor(0xffff7084);
                break;


        }
        transaction.commit();


    }

    @Override
    public void onClick(View v) {
        // Resetting every tab before selecting one means the previous highlight never stays
        // alongside the new one.
        resetImgs();
        switch (v.getId()) {


            case R.id.tab_find:
                setSelect(0);
                break;
            case R.id.tab_circle:
                setSelect(1);
                break;
            case R.id.tab_course:
                setSelect(2);
                break;
            case R.id.tab_mine:
                setSelect(3);
                break;
            case R.id.tab_active:
                setSelect(4);
                break;


        }
    }

    @Override
    //退出程序
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at 10000 ms stores that time; a second press at 11500 gives 1500,
            // which is not over 2000, so the activity finishes. A press at 12500 instead gives
            // 2500, so the toast shows again and the timer restarts.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                MainActivity.this.finish();
            }
            // Returning true consumes Back, so the default handling, which would finish at once,
            // does not run.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Only fragments already created or restored are hidden; null ones are skipped.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (circle_fragment != null) {
            transaction.hide(circle_fragment);
        }
        if (course_fragment != null) {
            transaction.hide(course_fragment);
        }
        if (find_fragment != null) {
            transaction.hide(find_fragment);
        }
        if (mine_fragment != null) {
            transaction.hide(mine_fragment);
        }
        if (active_fragment != null) {
            transaction.hide(active_fragment);
        }

    }

    /**
     * Sets the idle icon and the 0xff666666 colour on all five tabs; setSelect then overrides one
     * of them.
     */
    private void resetImgs() {
        button_circle.setImageResource(R.mipmap.icon_menu_circle);
        button_course.setImageResource(R.mipmap.icon_menu_course);
        button_find.setImageResource(R.mipmap.icon_menu);
        button_mine.setImageResource(R.mipmap.icon_menu_mine);
        button_active.setImageResource(R.mipmap.icon_menu_active);
        text_circle.setTextColor(0xff666666);
        text_course.setTextColor(0xff666666);
        text_find.setTextColor(0xff666666);
        text_mine.setTextColor(0xff666666);
        text_active.setTextColor(0xff666666);
    }


}
