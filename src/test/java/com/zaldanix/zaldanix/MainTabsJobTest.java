/*
 * Checks MainActivity's five bottom tabs and leaving with a double back press. assertTab clicks a
 * tab and runs the pending fragment work. It then asserts there is exactly one visible fragment in
 * id_content, of the expected class, and that only that tab's text has the highlight colour.
 * Returning to find gives back the same instance, so tab fragments are reused rather than rebuilt.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zaldanix.fragment.ActivityFragment;
import com.zaldanix.fragment.CircleFragment;
import com.zaldanix.fragment.CourseFragment;
import com.zaldanix.fragment.FindFragment;
import com.zaldanix.fragment.MineFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


/** MainActivity: the five tabs and leaving with back pressed twice. */
public class MainTabsJobTest extends AppTest {

    /**
     * TABS and TEXTS are parallel: index i is the same tab in both, in the order find, circle,
     * course, mine, active.
     */
    private static final int[] TABS = {R.id.tab_find, R.id.tab_circle, R.id.tab_course, R.id.tab_mine, R.id.tab_active};
    private static final int[] TEXTS = {R.id.text_find, R.id.text_circle, R.id.text_course, R.id.text_mine, R.id.text_active};

    @Test
    public void eachTabShowsItsFragmentAndHighlightsItself() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment find = assertTab(main, 0, FindFragment.class);
        assertTab(main, 1, CircleFragment.class);
        assertTab(main, 2, CourseFragment.class);
        assertTab(main, 3, MineFragment.class);
        assertTab(main, 4, ActivityFragment.class);
        // Assert that the find fragment shown again is the same instance as the first one.
        assertSame(find, assertTab(main, 0, FindFragment.class));
    }

    @Test
    public void recreatedScreenShowsOneFragment() throws Exception {
        // After recreate the restored fragments must not stack over a new one; assertTab fails on
        // two visible ones.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertTab(main, 0, FindFragment.class);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Sleeping 2100 ms passes the 2-second window, so the next press counts as a first press
        // and shows the toast again.
        Thread.sleep(2100);
        ShadowToast.reset();
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Pressed again at once, inside the window, back finishes the screen.
        back(main);
        assertTrue(main.isFinishing());
    }

    private static Fragment assertTab(MainActivity main, int tab, Class<? extends Fragment> type) {
        main.findViewById(TABS[tab]).performClick();
        // Idling runs the tab switch's fragment transaction before the fragments are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.id_content && f.isVisible()) {
                // A second visible fragment in id_content fails here.
                assertEquals(null, shown);
                shown = f;
            }
        }
        assertEquals(type, shown.getClass());
        for (int i = 0; i < TEXTS.length; i++) {
            assertEquals(i == tab ? 0xffff7084 : 0xff666666,
                    ((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor());
        }
        return shown;
    }

    private static void back(MainActivity main) {
        // Calls onKeyDown directly with a back key-down event, bypassing dispatch.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
