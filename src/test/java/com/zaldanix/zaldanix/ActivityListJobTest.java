/*
 * Drives MainActivity's activity tab. activityTab opens the tab and lets its first requests
 * settle. page finds the "area" (nearby) and "hot" ActiveTypeFragment pages of the pager. The
 * tests check row counts, titles, tab highlight colours, paging by pull-to-refresh, keyword search
 * and the toasts of the header icons. title is shared with ApplyJobTest.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.common.Active;
import com.zaldanix.common.Config;
import com.zaldanix.fragment.ActiveTypeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


/** The activity tab's nearby and hot activity lists. */
public class ActivityListJobTest extends AppTest {

    @Test
    public void activityTabListsNearbyAndHotActivitiesAndARowOpensOne() throws Exception {
        MainActivity main = activityTab();
        // page finds the pager fragment by its "key" argument; "area" is the nearby list.
        AbsListView nearby = list(page(main, ActiveTypeFragment.class, "area"));
        waitFor(() -> rows(nearby) == 5);
        assertEquals("绘本故事会", title(nearby, 0));
        main.findViewById(R.id.id_circle_hot).performClick();
        AbsListView hot = list(page(main, ActiveTypeFragment.class, "hot"));
        waitFor(() -> rows(hot) == 5);
        assertEquals("亲子户外野餐日", title(hot, 0));
        // Item positions count the pull-to-refresh header at 0, so position 1 is the first hot
        // row, the one whose title is checked above, and it carries acid "1".
        hot.performItemClick(null, 1, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActiveDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("acid"));
    }

    @Test
    public void tabHighlightFollowsTapsAndSwipes() throws Exception {
        MainActivity main = activityTab();
        TextView nearby = main.findViewById(R.id.id_circle_nearby), hot = main.findViewById(R.id.id_circle_hot);
        ViewPager pager = main.findViewById(R.id.id_active_viewpager);
        hot.performClick();
        // Tapping hot must move the pager to its second page.
        assertEquals(1, pager.getCurrentItem());
        assertActive(hot, nearby);
        // Moving the pager in code, with no tap, must still move the highlight back, so the
        // highlight follows the page and not only the taps.
        pager.setCurrentItem(0, false);
        assertActive(nearby, hot);
    }

    @Test
    public void pullUpAddsTheNextPageUntilTheLastAndPullDownStartsOver() throws Exception {
        MainActivity main = activityTab();
        Fragment nearby = page(main, ActiveTypeFragment.class, "area");
        waitFor(() -> rows(list(nearby)) == 5);
        pull(ptr(nearby.getView()), true);
        // The first pull-up adds two rows, 5 to 7, and index 5 is the first row of the second
        // page.
        waitFor(() -> rows(list(nearby)) == 7);
        assertEquals("孕妈瑜伽体验课", title(list(nearby), 5));
        pull(ptr(nearby.getView()), true);
        // release has already waited for the refresh to end, so the count can be checked at once:
        // a pull-up past the last page adds nothing.
        assertEquals(7, rows(list(nearby)));
        // A pull-down starts over from page one, so the count falls back to 5.
        pull(ptr(nearby.getView()), false);
        waitFor(() -> rows(list(nearby)) == 5);
    }

    @Test
    public void searchFiltersByKeywordAndTheKeywordStaysForRefreshes() throws Exception {
        MainActivity main = activityTab();
        Fragment nearby = page(main, ActiveTypeFragment.class, "area");
        waitFor(() -> rows(list(nearby)) == 5);
        EditText query = nearby.getView().findViewById(R.id.id_query);
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending with an empty field must only show this toast.
        assertEquals("请输入要搜索的关键词", ShadowToast.getTextOfLatestToast());
        query.setText("北京");
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The keyword "北京" narrows the first page to 3 rows.
        waitFor(() -> rows(list(nearby)) == 3);
        // A pull-down refresh after the search must keep the keyword, so the count stays at 3
        // instead of returning to 5.
        pull(ptr(nearby.getView()), false);
        assertEquals(3, rows(list(nearby)));
        for (int i = 0; i < 3; i++) {
            assertTrue(((Active) own(list(nearby)).getItem(i)).getArea().startsWith("北京"));
        }
    }

    @Test
    public void headerIconsAreNotReadyYet() throws Exception {
        MainActivity main = activityTab();
        main.findViewById(R.id.id_build_location).performClick();
        assertEquals("该功能正在开发中", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.id_build_create).performClick();
        // A second toast, with no screen started, shows the other icon is not ready either.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pullUpEndsWhenTheListCouldNotLoad() throws Exception {
        String url = Config.activity;
        // With a path the server lacks, the list never loads; pullUpEnds waits for zero rows and
        // then pulls up, and release fails if the refresh never ends.
        Config.activity = server.baseUrl() + "nosuch";
        try {
            Fragment nearby = page(activityTab(), ActiveTypeFragment.class, "area");
            pullUpEnds(ptr(nearby.getView()));
        } finally {
            Config.activity = url;
        }
    }

    private static MainActivity activityTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_active).performClick();
        // settle idles for a fixed time instead of waiting on a condition, so the tab's first
        // requests can answer.
        settle();
        return main;
    }

    private static void assertActive(TextView on, TextView off) {
        // Colours are compared as ARGB ints: the active tab has its own text colour and a fully
        // transparent background, and the inactive one has a different text colour and an opaque
        // background.
        assertEquals(0xffff7084, on.getCurrentTextColor());
        assertEquals(0, ((ColorDrawable) on.getBackground()).getColor());
        assertEquals(0xff666666, off.getCurrentTextColor());
        assertEquals(0xff999999, ((ColorDrawable) off.getBackground()).getColor());
    }

    static String title(AbsListView l, int i) {
        // own strips the header, so i is the data index, one less than the position
        // performItemClick takes.
        return ((Active) own(l).getItem(i)).getTitle();
    }
}
