/*
 * Covers the find tab of MainActivity against the server's findpic reply: the category grid, the
 * recommended list, the live banner, the experts strip and where each tap leads. openFindTab
 * fetches the same reply the screen loads and keeps it in data, so assertions compare the screen
 * with it; it must run before main, grid or data are used. Pull-down is checked not to add a
 * second copy, and a failed load is checked to toast.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldanix.common.Config;
import com.zaldanix.common.Tags;
import com.zaldanix.custom.DatePickDialog;
import com.zaldanix.fragment.FindaFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FindJobTest extends AppTest {

    private MainActivity main;
    private GridView grid;
    private JSONObject data;

    private void openFindTab() throws Exception {
        data = post("findpic").getJSONObject("data");
        // The grid is looked up right after setup, so the find tab is the one shown first.
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        grid = (GridView) main.findViewById(R.id.id_category);
        // The adapter is set only after the load completes, so the test waits for it.
        waitFor(() -> grid.getAdapter() != null);
    }

    private String tagName(int i) {
        // The cast requires every grid item, the fixed ones included, to be a Tags.
        return ((Tags) grid.getAdapter().getItem(i)).getTagname();
    }

    /** The cells of the experts strip, row by row. */
    private List<View> experts() {
        List<View> cells = new ArrayList<>();
        // ll_gallery wraps one child whose children are rows of expert cells; flattening them row
        // by row makes cell i match professor i.
        ViewGroup gallery = (ViewGroup) ((ViewGroup) main.findViewById(R.id.ll_gallery)).getChildAt(0);
        for (int r = 0; r < gallery.getChildCount(); r++) {
            for (int c = 0; c < ((ViewGroup) gallery.getChildAt(r)).getChildCount(); c++) {
                cells.add(((ViewGroup) gallery.getChildAt(r)).getChildAt(c));
            }
        }
        return cells;
    }

    private void assertServerDataShown() throws Exception {
        int tags = data.getJSONArray("tags").length();
        // Server tags come first and two fixed categories follow; with 6 tags the grid holds 8
        // items and the fixed ones sit at 6 and 7.
        assertEquals(tags + 2, grid.getAdapter().getCount());
        assertEquals(data.getJSONArray("tags").getJSONObject(0).getString("tag_name"), tagName(0));
        assertEquals("今日课程", tagName(tags));
        assertEquals("你问我答", tagName(tags + 1));
        assertEquals(data.getJSONArray("classRecom").length(),
                ((ListView) main.findViewById(R.id.id_find_listView)).getAdapter().getCount());
        // One gallery child means the strip was built once, and not again on reload.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.ll_gallery)).getChildCount());
        assertEquals(data.getJSONArray("professor").length(), experts().size());
    }

    @Test
    public void findTabListsServerDataAndOpensACourseAndATag() throws Exception {
        openFindTab();
        assertServerDataShown();
        assertEquals(data.getJSONArray("classLive").getJSONObject(0).getString("cr_theme"),
                ((TextView) main.findViewById(R.id.id_live_text)).getText().toString());
        ((ListView) main.findViewById(R.id.id_find_listView)).performItemClick(null, 1, 1);
        // Row 1 opens classRecom item 1, so this list has no leading non-course row.
        assertEquals(data.getJSONArray("classRecom").getJSONObject(1).getString("cr_id"),
                next(main, CourseActivity.class).getStringExtra("courseId"));
        // Grid position 2 opens the third server tag with its id and name as extras.
        grid.performItemClick(null, 2, 2);
        Intent tag = next(main, CourseTagActivity.class);
        JSONObject third = data.getJSONArray("tags").getJSONObject(2);
        assertEquals(third.getString("tag_id"), tag.getStringExtra("tag"));
        assertEquals(third.getString("tag_name"), tag.getStringExtra("tagname"));
    }

    @Test
    public void pullDownReloadsWithoutDoubling() throws Exception {
        openFindTab();
        // A pull-down reload must leave the same counts, not doubled ones.
        pull((PullToRefreshBase<?>) main.findViewById(R.id.id_scroll), false);
        assertServerDataShown();
    }

    @Test
    public void rowTappedWhileReloadingOpensItsCourse() throws Exception {
        openFindTab();
        PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) main.findViewById(R.id.id_scroll);
        // Dragging down and lifting starts a refresh; the row is tapped while it runs and must
        // still open its course from data.
        drag(scroll, false);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((ListView) main.findViewById(R.id.id_find_listView)).performItemClick(null, 0, 0);
        assertEquals(data.getJSONArray("classRecom").getJSONObject(0).getString("cr_id"),
                next(main, CourseActivity.class).getStringExtra("courseId"));
        // The refresh must still end after the tap.
        waitFor(() -> !scroll.isRefreshing());
    }

    @Test
    public void findaToastsAFailedLoad() throws Exception {
        String url = Config.findpic;
        // A loopback address on port 1 gives a load that cannot succeed; the static URL is
        // restored in finally.
        Config.findpic = "http://127.0.0.1:1/findpic";
        try {
            // The fragment is hosted alone in a bare FragmentActivity, so the toast comes from its
            // own load.
            FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FindaFragment()).commitNow();
            waitFor(() -> "网络连接超时".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Config.findpic = url;
        }
    }

    @Test
    public void fixedCategoriesOpenLiveListAndConsultationAfterLogin() throws Exception {
        openFindTab();
        // The two fixed categories are the last items: live at count - 2, consultation at count -
        // 1.
        int live = grid.getAdapter().getCount() - 2;
        grid.performItemClick(null, live, live);
        assertEquals("live", next(main, CourseTypeActivity.class).getStringExtra("type"));
        grid.performItemClick(null, live + 1, live + 1);
        // With no user the consultation item opens login; after login the same tap opens
        // consultation.
        next(main, LoginActivity.class);
        login();
        grid.performItemClick(null, live + 1, live + 1);
        next(main, ConsultiveActivity.class);
    }

    @Test
    public void linksOpenLiveCourseListsExpertsAndSearch() throws Exception {
        openFindTab();
        main.findViewById(R.id.id_live_banner).performClick();
        assertEquals(data.getJSONArray("classLive").getJSONObject(0).getString("cr_id"),
                next(main, CourseActivity.class).getStringExtra("courseId"));
        main.findViewById(R.id.id_live_more).performClick();
        assertEquals("live", next(main, CourseTypeActivity.class).getStringExtra("type"));
        experts().get(1).performClick();
        assertEquals(data.getJSONArray("professor").getJSONObject(1).getString("pf_id"),
                next(main, ProfessorDetailActivity.class).getStringExtra("pf_id"));
        main.findViewById(R.id.id_expert_more).performClick();
        next(main, ProfessorActivity.class);
        main.findViewById(R.id.id_search).performClick();
        next(main, SearchActivity.class);
    }

    @Test
    public void datePickDialogShows() {
        // The dialog only needs a running Activity to show.
        DatePickDialog dialog = new DatePickDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals("确定", ((TextView) dialog.findViewById(R.id.tv_exit)).getText().toString());
    }
}
