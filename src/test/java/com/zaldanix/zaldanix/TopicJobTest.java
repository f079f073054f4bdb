/*
 * Exercises the topic screens against the test server: posting from a circle, the topic detail
 * with replies, likes and favourites, and the two-tab my-topics screen. Setup that is not under
 * test, such as joining a circle or an earlier like, is posted straight to the server, while the
 * behaviour under test is driven through activities with clicks, editor actions and menu items.
 * Several tests point a static Config URL at a missing path to force a failed request and restore
 * it in finally, since later tests share that field. Titles carry System.nanoTime so each run can
 * find its own topic among earlier ones in shared circles.
 */
package com.zaldanix.zaldanix;

import static com.zaldanix.zaldanix.CircleJobTest.menu;
import static com.zaldanix.zaldanix.CircleJobTest.texts;
import static com.zaldanix.zaldanix.CircleJobTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.common.Config;
import com.zaldanix.fragment.MineTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Topics: posting one, its detail with replies, likes and favourites, and my topics. */
public class TopicJobTest extends AppTest {

    /** Joins circle ccid and posts a topic there through the server; returns its ctid. */
    private static String topic(String uid, String ccid, String title) throws Exception {
        // The user joins the circle before posting.
        post("memberadd", "ccid", ccid, "uid", uid);
        post("topicadd", "ccid", ccid, "uid", uid, "ct_title", title, "ct_content", "内容" + title);
        // Takes the first entry of topicmine as the new topic, which relies on the newest topic
        // being listed first.
        return post("topicmine", "page", "1", "uid", uid).getJSONArray("data").getJSONObject(0).getString("ctid");
    }

    private static Activity form(Intent intent, String title, String content) {
        Activity a = Robolectric.buildActivity(CircleTopicActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.id_ct_title)).setText(title);
        ((EditText) a.findViewById(R.id.id_ct_content)).setText(content);
        // Presses the view labelled 发布; the activity is returned so callers can check whether it
        // finished.
        CircleJobTest.click(a, "发布");
        return a;
    }

    private static Activity form(String ccid, String title, String content) {
        return form(new Intent(context(), CircleTopicActivity.class).putExtra("ccid", ccid), title, content);
    }

    private static AlertDialog dialog(String message) throws Exception {
        // Matching the message, not just the presence of a dialog, skips older dialogs still
        // reported as latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPostedTopicIsListedInItsCircle() throws Exception {
        String uid = login();
        post("memberadd", "ccid", "2", "uid", uid);
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<CircleDetailActivity> c = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent(context(), CircleDetailActivity.class).putExtra("ccid", "2")).setup();
        CircleDetailActivity circle = c.get();
        ListView topics = (ListView) circle.findViewById(R.id.listView_circle_topic);
        waitFor(() -> topics.getAdapter() != null);
        // The count before posting is the baseline for the one-topic increase below.
        int count = topics.getAdapter().getCount();
        circle.findViewById(R.id.id_create_topic).performClick();

        String title = "新话题" + System.nanoTime();
        // The form is built from the intent the circle screen started, which carries the circle
        // id.
        Activity a = form(shadowOf(circle).getNextStartedActivity(), title, "大家好");
        dialog("话题发布成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog's OK, after which the form should be
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // The test relies on a pause and resume to reload the list; the new topic is first, and
        // the counter rises by exactly one.
        c.pause().resume();
        waitFor(() -> topics.getAdapter().getCount() == count + 1);
        assertEquals(title, texts(topics, R.id.id_title).get(0));
        assertEquals("大家好", texts(topics, R.id.id_content).get(0));
        assertEquals("" + (count + 1), text(circle, R.id.id_topic_number));
    }

    @Test
    public void theFormRefusesAnEmptyTitleOrContentAndReportsARefusedPost() throws Exception {
        login();
        // Each refused form shows its toast without posting.
        form("6", "", "内容");
        assertEquals("话题标题不能为空", ShadowToast.getTextOfLatestToast());
        form("6", "标题", "");
        assertEquals("话题内容不能为空", ShadowToast.getTextOfLatestToast());
        Activity a = form("6", "标题", "内容");
        // Here the server refuses the post, and OK on the failure dialog leaves the form open for
        // another try.
        dialog("话题发布失败").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }

    private static Activity detail(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(CircleTopicDetailActivity.class, intent).setup().get();
        // An empty title means the topic has not loaded yet.
        waitFor(() -> !text(a, R.id.id_title).isEmpty());
        return a;
    }

    private static Activity detail(String ctid) throws Exception {
        return detail(new Intent(context(), CircleTopicDetailActivity.class).putExtra("ctid", ctid));
    }

    private static void reply(Activity a, String content) {
        EditText box = (EditText) a.findViewById(R.id.id_topic_reply);
        box.setText(content);
        // Sending through onEditorAction calls the editor-action listener as the keyboard's send
        // key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void topicDetailTakesRepliesLikesAndFavourites() throws Exception {
        String uid = login();
        String title = "详情" + System.nanoTime();
        topic(uid, "3", title);
        Activity circle = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent(context(), CircleDetailActivity.class).putExtra("ccid", "3")).setup().get();
        ListView topics = (ListView) circle.findViewById(R.id.listView_circle_topic);
        waitFor(() -> topics.getAdapter() != null);
        // Position 0 is taken as the topic just posted, relying on newest-first order.
        topics.performItemClick(null, 0, 0);
        Activity a = detail(shadowOf(circle).getNextStartedActivity());
        assertEquals(title, text(a, R.id.id_title));
        assertEquals("内容" + title, text(a, R.id.id_content));
        // A fresh topic starts with no replies.
        assertEquals("0", text(a, R.id.id_ct_reply));

        reply(a, "我也来说两句");
        waitToast("回复成功");
        ListView replies = (ListView) a.findViewById(R.id.listView_comment);
        // Both the reply counter and the list update after a successful reply.
        waitFor(() -> text(a, R.id.id_ct_reply).equals("1"));
        assertEquals("[我也来说两句]", texts(replies, R.id.comment_content).toString());

        menu(a, R.id.topic_like);
        waitToast("点赞成功");
        assertEquals("1", text(a, R.id.id_ct_like));
        menu(a, R.id.topic_favs);
        waitToast("收藏成功");
        assertEquals("1", text(a, R.id.id_ct_favs));
    }

    @Test
    public void aUserLikesAndFavouritesATopicOnlyOnce() throws Exception {
        String uid = login();
        String ctid = topic(uid, "3", "一次" + System.nanoTime());
        // The like and favourite already exist, so the menu actions are refused, the counters stay
        // at 1, and a reload confirms the server did not count them twice.
        post("topiclike", "ctid", ctid, "uid", uid);
        post("topicfav", "ctid", ctid, "uid", uid);
        Activity a = detail(ctid);
        menu(a, R.id.topic_like);
        waitToast("您已经点赞过该话题了");
        menu(a, R.id.topic_favs);
        waitToast("您已经收藏过该话题了");
        assertEquals("1", text(a, R.id.id_ct_like));
        assertEquals("1", text(a, R.id.id_ct_favs));
        Activity again = detail(ctid);
        assertEquals("1", text(again, R.id.id_ct_like));
        assertEquals("1", text(again, R.id.id_ct_favs));
    }

    @Test
    public void anEmptyReplyIsRefusedAndALoggedOutOneFails() throws Exception {
        // No login in this test, so the reply is sent as a guest.
        Activity a = detail("108");
        reply(a, "");
        assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
        reply(a, "游客回复");
        waitToast("未知错误");
        // A refused guest reply clears the box, unlike the network failure below, which keeps the
        // text.
        assertEquals("", ((EditText) a.findViewById(R.id.id_topic_reply)).getText().toString());
    }

    @Test
    public void aFailedPostFreesTheButton() throws Exception {
        login();
        String url = Config.topicadd;
        // A missing path forces the post to fail; the original URL is restored in finally.
        Config.topicadd = server.baseUrl() + "nosuch";
        try {
            Activity a = form("1", "标题", "内容");
            waitToast("话题发布失败");
            // After the failure the button accepts clicks again, so the user can retry.
            assertTrue(labelled(a, "发布").isClickable());
        } finally {
            Config.topicadd = url;
        }
    }

    @Test
    public void failedLoadsAndRepliesNeitherCrashNorLoseTheText() throws Exception {
        login();
        String load = Config.topicview, send = Config.topicreply;
        try {
            Config.topicview = server.baseUrl() + "nosuch";
            Robolectric.buildActivity(CircleTopicDetailActivity.class, new Intent().putExtra("ctid", "101")).setup();
            // The failed load must still dismiss the latest dialog instead of crashing.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            Config.topicview = load;
            ActivityController<CircleTopicDetailActivity> c = Robolectric.buildActivity(CircleTopicDetailActivity.class,
                    new Intent().putExtra("ctid", "106")).setup();
            waitFor(() -> !text(c.get(), R.id.id_title).isEmpty());
            Config.topicreply = server.baseUrl() + "nosuch";
            reply(c.get(), "晚点再发");
            waitToast("未知错误");
            // A failed reply keeps the typed text so it can be sent again.
            assertEquals("晚点再发", text(c.get(), R.id.id_topic_reply));
            Config.topicreply = send;
            // A reply is sent just before the activity is finished and destroyed; settle lets that
            // request complete after destroy, which must not crash.
            reply(c.get(), "先走了");
            c.get().finish();
            c.pause().stop().destroy();
            settle();
        } finally {
            Config.topicview = load;
            Config.topicreply = send;
        }
    }

    // ---- my topics

    private static ListView page(FragmentActivity a, int index) throws Exception {
        // Fragment 0 lists created topics and fragment 1 favourited ones, in the manager's order.
        MineTopicFragment f = (MineTopicFragment) a.getSupportFragmentManager().getFragments().get(index);
        // The refreshable widget wraps the ListView that holds the rows.
        ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.listView_mine_topic)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void myTopicsListsCreatedAndFavouritedOnesAndOpensOne() throws Exception {
        String uid = login();
        String title = "我的" + System.nanoTime();
        topic(uid, "4", title);
        post("topicfav", "ctid", "101", "uid", uid);
        FragmentActivity a = Robolectric.buildActivity(MineTopicActivity.class).setup().get();
        // Tab 0 shows only the created topic, not the favourited topic 101.
        assertEquals("[" + title + "]", texts(page(a, 0), R.id.id_title).toString());

        a.findViewById(R.id.linear_mine_circle_focus).performClick();
        // Idling lets the tab switch load the favourites fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ListView fav = page(a, 1);
        waitFor(() -> texts(fav, R.id.id_title).size() == 1);
        assertEquals("宝宝夜里总醒怎么办", texts(fav, R.id.id_title).get(0));
        // Position 1 opens the first topic, because row 0 of the refreshable list is not a topic.
        fav.performItemClick(null, 1, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CircleTopicDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("ctid"));
    }

    @Test
    public void myTopicsReloadOnReturn() throws Exception {
        String uid = login();
        ActivityController<MineTopicActivity> c = Robolectric.buildActivity(MineTopicActivity.class).setup();
        ListView created = page(c.get(), 0);
        assertEquals(0, texts(created, R.id.id_title).size());
        // A refresh is pulled on the still-empty list; the topic posted after it should only
        // appear on the later resume.
        pull(ptr(c.get().getSupportFragmentManager().getFragments().get(0).getView()), true);
        String title = "回来" + System.nanoTime();
        topic(uid, "5", title);
        c.pause().resume();
        waitFor(() -> texts(created, R.id.id_title).size() == 1);
        assertEquals(title, texts(created, R.id.id_title).get(0));
        c.pause().resume();
        // After a second reload the adapter's count and the list's own count must agree.
        assertEquals(created.getAdapter().getCount(), created.getCount());
    }
}
