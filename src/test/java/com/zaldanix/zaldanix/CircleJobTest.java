/*
 * Robolectric tests that drive the circle screens through their views: the nearby and hot lists on
 * MainActivity's circle tab, CircleDetailActivity with its member grid, topic list and join menu
 * item, CircleMemberActivity's paged grid and MineCircleActivity. Each test builds activities with
 * Robolectric, clicks views or pulls lists, then checks shown text, toasts and the Intents the
 * screens start, often against answers fetched from the test server with post. The fields host and
 * ptr are set by open and read by names, so open must run before names. Config fields are static,
 * so a test that points one at a missing path restores it in finally for the tests after it.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.common.Config;
import com.zaldanix.fragment.CircleTypeFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Circles: the list, a circle's detail with joining and members, and my circles. */
public class CircleJobTest extends AppTest {

    /**
     * Set by open; the listing tests read the intents this activity starts.
     */
    private MainActivity host;
    /**
     * Set by open to the chosen tab's pull-to-refresh list; names reads its rows.
     */
    private PullToRefreshListView ptr;

    // ---- helpers shared with TopicJobTest

    /** The texts of view id in every row of a list or grid, pull-to-refresh header and footer left out. */
    static List<String> texts(AbsListView list, int id) {
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, so
        // the wrapped adapter is read to get data rows only. A GridView's adapter is used as it
        // is.
        Adapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        List<String> out = new ArrayList<>();
        // A null adapter, meaning nothing has loaded yet, gives an empty list instead of failing.
        // Each row view is built fresh with a null convertView, so the text comes from the
        // adapter's data and not from what is on screen. The view with the given id must be a
        // TextView or the cast throws.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(((TextView) a.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Taps the view showing text. */
    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view in the window whose text contains the given text and clicks the
        // first. If nothing matches, get(0) throws and the test fails.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Opens the top bar's 更多 popup and picks an item. */
    static void menu(Activity a, int itemId) {
        click(a, "更多");
        // The click above must have built a new popup. Its item listener is then called directly
        // with the item looked up by id, as a tap on that row would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static void waitToast(String text) throws Exception {
        // equals is called on the expected text, so a null latest toast counts as not yet shown
        // instead of throwing.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- circle list

    /** Opens MainActivity's circle tab, taps the nearby or hot tab and waits for its list. */
    private void open(String key) throws Exception {
        // setup runs the activity through create, start and resume. After the circle tab click,
        // the main looper is idled so the tab's fragment views exist before the nearby or hot tab
        // is chosen.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.findViewById(R.id.tab_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Any key other than "hot" selects the nearby tab. The key also picks the
        // CircleTypeFragment page whose list is awaited, so tests pass "area" for nearby.
        host.findViewById("hot".equals(key) ? R.id.id_circle_hot : R.id.id_circle_nearby).performClick();
        ptr = (PullToRefreshListView) ptr(page(host, CircleTypeFragment.class, key).getView());
        // The adapter is set once the first page has arrived; until then names would read nothing.
        waitFor(() -> ptr.getRefreshableView().getAdapter() != null);
    }

    private List<String> names() {
        return texts(ptr.getRefreshableView(), R.id.id_circle_title);
    }

    @Test
    public void pullUpEndsWhenTheListCouldNotLoad() throws Exception {
        // The missing path makes the first load fail. The test checks only that a pull-up on that
        // unloaded list finishes without error. The URL is restored in finally even if open or
        // pull throws.
        String url = Config.circlelist;
        Config.circlelist = server.baseUrl() + "nosuch";
        try {
            open("area");
            pull(ptr, true);
        } finally {
            Config.circlelist = url;
        }
    }

    @Test
    public void listsCirclesAndOpensOne() throws Exception {
        open("area");
        // The nearby list's first page, in order, as the test server returns it.
        assertEquals("[新手妈妈交流圈, 辅食达人, 二胎家庭, 孕期互助, 早教游戏]", names().toString());
        // Waits until the image in the second visible row has been loaded through Glide, so row
        // images are really fetched.
        waitFor(() -> ((ImageView) ptr.getRefreshableView().getChildAt(1).findViewById(R.id.id_circle_img))
                .getDrawable() instanceof GlideDrawable);
        // ListView positions count the pull-to-refresh header, so position 2 is the second circle,
        // 辅食达人, with ccid 2. My circles opens the same circle from position 1.
        ptr.getRefreshableView().performItemClick(null, 2, 0);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("ccid"));
    }

    @Test
    public void pullUpAddsTheNextPageUntilTheLastAndPullDownStartsOver() throws Exception {
        open("area");
        // The first pull-up loads page 2, which adds one circle: six rows with 宝宝睡眠 last. A second
        // pull-up finds no further page and the count stays six. Pulling down reloads page 1
        // alone, back to five, so a refresh replaces the rows instead of appending.
        pull(ptr, true);
        assertEquals(6, names().size());
        assertEquals("宝宝睡眠", names().get(5));
        pull(ptr, true);
        assertEquals(6, names().size());
        pull(ptr, false);
        assertEquals(5, names().size());
    }

    @Test
    public void searchKeepsItsKeywordAndAnEmptyOneIsRefused() throws Exception {
        open("area");
        EditText query = (EditText) host.findViewById(R.id.id_query);
        // Sending with an empty field is refused with this toast.
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入要搜索的关键词", ShadowToast.getTextOfLatestToast());
        query.setText("辅食");
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Searching for the keyword leaves one matching circle.
        waitFor(() -> names().size() == 1);
        assertEquals("辅食达人", names().get(0));
        // The pull-down after the search still shows only the match, so the refresh reuses the
        // typed keyword instead of loading the full list.
        pull(ptr, false);
        assertEquals("[辅食达人]", names().toString());
    }

    @Test
    public void hotListsTheMostJoinedFirst() throws Exception {
        open("hot");
        List<String> hot = names();
        // Starting at MAX_VALUE lets the first circle pass; each later one must have no more
        // members than the one above it. Each name's count is found by searching the nearby list
        // on the server and taking the first result's cc_members, so each hot name must come first
        // in its own search.
        int last = Integer.MAX_VALUE;
        for (String name : hot) {
            JSONArray found = post("circlelist", "page", "1", "key", "area", "q", name).getJSONArray("data");
            int members = found.getJSONObject(0).getInt("cc_members");
            assertTrue(name, members <= last);
            last = members;
        }
        assertEquals(5, hot.size());
    }

    // ---- circle detail

    private Activity detail(String ccid) throws Exception {
        // Returns only once the title is filled, which marks the circle's info as arrived, so
        // callers can read counts right away.
        Activity a = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent(context(), CircleDetailActivity.class).putExtra("ccid", ccid)).setup().get();
        waitFor(() -> !text(a, R.id.id_circle_title).isEmpty());
        return a;
    }

    @Test
    public void detailShowsTheCircleAndJoiningCountsTheNewMember() throws Exception {
        // Logging in first lets the join succeed instead of sending the user to login.
        login();
        Activity a = detail("5");
        assertEquals("早教游戏", text(a, R.id.id_circle_title));
        waitFor(() -> ((ImageView) a.findViewById(R.id.id_circle_img)).getDrawable() instanceof GlideDrawable);
        // The shown member count must equal the grid's cells, and the shown topic count must equal
        // the topic rows.
        int members = Integer.parseInt(text(a, R.id.id_member_number));
        GridView grid = (GridView) a.findViewById(R.id.grid_member);
        assertEquals(members, grid.getAdapter().getCount());
        ListView topics = (ListView) a.findViewById(R.id.listView_circle_topic);
        assertEquals(text(a, R.id.id_topic_number), "" + topics.getAdapter().getCount());

        // Joining from the 更多 menu: after the success toast, a shown count of members becomes
        // members + 1 and the grid gains one cell.
        menu(a, R.id.join_circle);
        waitToast("加入圈子成功");
        waitFor(() -> text(a, R.id.id_member_number).equals("" + (members + 1)));
        assertEquals(members + 1, grid.getAdapter().getCount());

        // Any grid cell opens the full member list for this circle. The create-topic button opens
        // the topic form, which is allowed because the user has just joined.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CircleMemberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("ccid"));
        a.findViewById(R.id.id_create_topic).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(CircleTopicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("ccid"));
    }

    @Test
    public void memberGridPagesThroughTheCircleMembers() throws Exception {
        // The member_title extra becomes the top bar's title.
        Intent i = new Intent(context(), CircleMemberActivity.class)
                .putExtra("member_title", "圈子成员").putExtra("ccid", "1");
        Activity a = Robolectric.buildActivity(CircleMemberActivity.class, i).setup().get();
        PullToRefreshGridView ptrGrid = (PullToRefreshGridView) a.findViewById(R.id.grid_member);
        waitFor(() -> ptrGrid.getRefreshableView().getAdapter() != null);
        assertEquals("圈子成员", text(a, R.id.id_top_title));
        List<String> nicks = texts(ptrGrid.getRefreshableView(), R.id.id_member_nickname);
        // The first page holds five members. After one pull-up, the grid holds as many members as
        // the server counts for circle 1, and the first five keep their order, so pages are
        // appended.
        assertEquals(5, nicks.size());
        pull(ptrGrid, true);
        int members = post("circleview", "ccid", "1").getJSONObject("data").getInt("cc_members");
        assertEquals(members, texts(ptrGrid.getRefreshableView(), R.id.id_member_nickname).size());
        assertEquals(nicks, texts(ptrGrid.getRefreshableView(), R.id.id_member_nickname).subList(0, 5));
    }

    @Test
    public void aLoggedOutVisitorIsSentToLoginAndCannotPost() throws Exception {
        // Logged out: create-topic only toasts and starts nothing, and joining opens LoginActivity
        // with action extra 1.
        Activity a = detail("4");
        a.findViewById(R.id.id_create_topic).performClick();
        assertEquals("必须加入圈子才能发表话题", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        menu(a, R.id.join_circle);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("action", 0));
    }

    @Test
    public void aMemberIsToldSoWhetherTheScreenKnowsOrOnlyTheServer() throws Exception {
        String uid = login();
        // Two screens of circle 3 are open before the join. Only first learns it has joined, so
        // second's join goes to the server and shows the server's already-a-member answer.
        Activity first = detail("3");
        Activity second = detail("3");
        int members = Integer.parseInt(text(first, R.id.id_member_number));
        menu(first, R.id.join_circle);
        waitToast("加入圈子成功");
        waitFor(() -> text(first, R.id.id_member_number).equals("" + (members + 1)));
        menu(second, R.id.join_circle);
        waitToast("你已在该圈子中");
        // Clearing the toasts means the next assertion can only pass on a toast that first shows
        // at once, from what the screen already knows, with no server round trip.
        ShadowToast.reset();
        menu(first, R.id.join_circle);
        assertEquals("你已在该圈子中", ShadowToast.getTextOfLatestToast());
        // The server's count shows that the member was added only once despite three joins.
        assertEquals(members + 1, post("circleview", "ccid", "3", "uid", uid).getJSONObject("data").getInt("cc_members"));
    }

    @Test
    public void aTopicTappedWhileTheCircleReloadsOpens() throws Exception {
        // The controller is kept so the screen can be paused and resumed, as on returning to it,
        // just before the topic tap; the tapped topic must still open its detail.
        ActivityController<CircleDetailActivity> c = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent().putExtra("ccid", "1")).setup();
        ListView topics = (ListView) c.get().findViewById(R.id.listView_circle_topic);
        waitFor(() -> topics.getAdapter() != null);
        c.pause().resume();
        topics.performItemClick(null, 0, 0);
        assertEquals(CircleTopicDetailActivity.class.getName(), next(c.get()).getComponent().getClassName());
        // Glide's load of the circle's image ends here, not in the next test.
        waitFor(() -> ((ImageView) c.get().findViewById(R.id.id_circle_img)).getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void anUnreadableOrFailedLoadDropsTheMask() throws Exception {
        // Two rounds. First ccid 999, which the server does not have, then circle 1 with a failing
        // URL. In both rounds the loading dialog must close, and create-topic still refuses
        // because membership is not known.
        String url = Config.circleview;
        try {
            for (String ccid : new String[] {"999", "1"}) {
                Activity a = Robolectric.buildActivity(CircleDetailActivity.class, new Intent().putExtra("ccid", ccid)).setup().get();
                waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
                a.findViewById(R.id.id_create_topic).performClick();
                assertEquals("必须加入圈子才能发表话题", ShadowToast.getTextOfLatestToast());
                // Set at the end of the first round so that the second round, ccid 1, fails its
                // load; restored in finally.
                Config.circleview = server.baseUrl() + "nosuch";
            }
        } finally {
            Config.circleview = url;
        }
    }

    @Test
    public void pullingUpAnUnloadedMemberGridEndsTheRefresh() throws Exception {
        // With the member list's URL failing, pullUpEnds gets the pull-to-refresh view found in
        // the new screen's window.
        String url = Config.memberall;
        Config.memberall = server.baseUrl() + "nosuch";
        try {
            pullUpEnds(ptr(Robolectric.buildActivity(CircleMemberActivity.class, new Intent().putExtra("ccid", "1")).setup().get()
                    .getWindow().getDecorView()));
        } finally {
            Config.memberall = url;
        }
    }

    // ---- my circles

    @Test
    public void myCirclesListsTheJoinedOnesAndOpensOne() throws Exception {
        String uid = login();
        // Joins circle 2 directly on the server, so my circles lists exactly that one.
        post("memberadd", "ccid", "2", "uid", uid);
        FragmentActivity a = Robolectric.buildActivity(MineCircleActivity.class).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView_mine_circle);
        waitFor(() -> list.getRefreshableView().getAdapter() != null);
        assertEquals("[辅食达人]", texts(list.getRefreshableView(), R.id.id_circle_title).toString());
        // Position 1 is the first circle, past the list's header.
        list.getRefreshableView().performItemClick(null, 1, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("ccid"));
    }

    @Test
    public void myCirclesAsksALoggedOutUserToLogIn() {
        // With no login, the screen starts LoginActivity as soon as it is set up.
        Activity a = Robolectric.buildActivity(MineCircleActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
