package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldanix.common.Active;
import com.zaldanix.fragment.ActiveTypeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Issue 11, job 1: the circle tab's nearby and hot activity lists. Holds the helpers of the tests. */
public class ActivityListJobTest extends AppTest {

    @Test
    public void circleTabListsNearbyAndHotActivitiesAndARowOpensOne() throws Exception {
        MainActivity main = circleTab();
        AbsListView nearby = list(page(main, "area"));
        waitFor(() -> rows(nearby) == 5);
        assertEquals("绘本故事会", title(nearby, 0));
        main.findViewById(R.id.id_circle_hot).performClick();
        AbsListView hot = list(page(main, "hot"));
        waitFor(() -> rows(hot) == 5);
        assertEquals("亲子户外野餐日", title(hot, 0));
        hot.performItemClick(null, 1, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActiveDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("acid"));
    }

    @Test
    public void tabHighlightFollowsTapsAndSwipes() throws Exception {
        MainActivity main = circleTab();
        TextView nearby = main.findViewById(R.id.id_circle_nearby), hot = main.findViewById(R.id.id_circle_hot);
        ViewPager pager = main.findViewById(R.id.id_active_viewpager);
        hot.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertActive(hot, nearby);
        pager.setCurrentItem(0, false);
        assertActive(nearby, hot);
    }

    @Test
    public void pullUpAddsTheNextPageUntilTheLastAndPullDownStartsOver() throws Exception {
        MainActivity main = circleTab();
        Fragment nearby = page(main, "area");
        waitFor(() -> rows(list(nearby)) == 5);
        pull(nearby.getView(), true);
        waitFor(() -> rows(list(nearby)) == 7);
        assertEquals("孕妈瑜伽体验课", title(list(nearby), 5));
        pull(nearby.getView(), true);
        assertEquals(7, rows(list(nearby)));
        pull(nearby.getView(), false);
        waitFor(() -> rows(list(nearby)) == 5);
    }

    @Test
    public void searchFiltersByKeywordAndTheKeywordStaysForRefreshes() throws Exception {
        MainActivity main = circleTab();
        Fragment nearby = page(main, "area");
        waitFor(() -> rows(list(nearby)) == 5);
        EditText query = nearby.getView().findViewById(R.id.id_query);
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入要搜索的关键词", ShadowToast.getTextOfLatestToast());
        query.setText("北京");
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> rows(list(nearby)) == 3);
        pull(nearby.getView(), false);
        assertEquals(3, rows(list(nearby)));
        for (int i = 0; i < 3; i++) {
            assertTrue(((Active) own(list(nearby)).getItem(i)).getArea().startsWith("北京"));
        }
    }

    @Test
    public void headerIconsAreNotReadyYet() throws Exception {
        MainActivity main = circleTab();
        main.findViewById(R.id.id_build_location).performClick();
        assertEquals("该功能正在开发中", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.id_build_create).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static MainActivity circleTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_circle).performClick();
        settle();
        return main;
    }

    private static void assertActive(TextView on, TextView off) {
        assertEquals(0xffff7084, on.getCurrentTextColor());
        assertEquals(0, ((ColorDrawable) on.getBackground()).getColor());
        assertEquals(0xff666666, off.getCurrentTextColor());
        assertEquals(0xff999999, ((ColorDrawable) off.getBackground()).getColor());
    }

    private static Fragment page(MainActivity main, String key) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ActiveTypeFragment && key.equals(f.getArguments().getString("key"))) {
                return f;
            }
        }
        return null;
    }

    // ---- helpers shared by the tests

    /** The first pull-to-refresh view's list (or grid) under view. */
    static AbsListView list(Object fragmentOrView) {
        return ptr(fragmentOrView instanceof Fragment ? ((Fragment) fragmentOrView).getView() : (View) fragmentOrView)
                .getRefreshableView();
    }

    static AbsListView list(Activity a) {
        return list(a.getWindow().getDecorView());
    }

    static PullToRefreshBase<? extends AbsListView> ptr(View v) {
        if (v instanceof PullToRefreshBase) {
            return (PullToRefreshBase<? extends AbsListView>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PullToRefreshBase<? extends AbsListView> p = ptr(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * A user's pull on the first pull-to-refresh view under v: up loads more, down refreshes. Where
     * the screen shows its loading mask for the pull, returns once the mask is gone.
     */
    static void pull(View v, boolean up) throws Exception {
        firePull(ptr(v), up);
        Dialog mask = ShadowDialog.getLatestDialog();
        waitFor(() -> mask == null || !mask.isShowing());
    }

    /** The app's own adapter, without the pull-to-refresh header and footer. */
    static ListAdapter own(AbsListView l) {
        ListAdapter a = (ListAdapter) l.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static int rows(AbsListView l) {
        return own(l) == null ? -1 : own(l).getCount();
    }

    static String title(AbsListView l, int i) {
        return ((Active) own(l).getItem(i)).getTitle();
    }

    /** The last message dialog shown (not a loading mask), or null. */
    static AlertDialog dialog() {
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                last = (AlertDialog) d;
            }
        }
        return last;
    }
}
