/*
 * Robolectric tests of the course screens: CourseActivity's info, follow button, comments and play
 * or buy button, then CommentFormActivity, the pay pages, VideoActivity, LiveActivity and
 * MineCourseActivity's bought and followed tabs. Expected values are read from the test server
 * with post (classview, classeva and others) and compared with what the screens show. open waits
 * for the wait layout to hide before any check, and press clicks a dialog button, then idles the
 * main looper so its posted work runs. Some tests swap static Config URLs for missing paths and
 * restore them in finally, and the polyv.download.dir property one test sets is cleared after
 * every test.
 */
package com.zaldanix.zaldanix;

import static com.zaldanix.zaldanix.CourseListJobTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.common.Comment;
import com.zaldanix.common.Config;
import com.zaldanix.fragment.MineCourseFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Course detail, comments, play, pay, the video screen and my courses. */
public class CourseJobTest extends AppTest {

    /**
     * Used as is as a vid; the video screen's online and local file names are this value with an
     * _1 suffix.
     */
    private static final String VID = "8d1f3a2b4c5e6f708192a3b4c5d6e7f8_8";

    @After
    public void noDownloads() {
        // Cleared after each test so only the test that sets it plays from a local directory.
        System.clearProperty("polyv.download.dir");
    }

    /** Opens a course as the lists do and waits until its info page has loaded. */
    private static ActivityController<CourseActivity> open(String courseId) throws Exception {
        ActivityController<CourseActivity> c = Robolectric.buildActivity(CourseActivity.class,
                new Intent(context(), CourseActivity.class).putExtra("courseId", courseId)).setup();
        // The wait layout hides once the course info has loaded, so callers can read the info text
        // at once.
        final View wait = c.get().findViewById(R.id.id_wait_layout);
        waitFor(() -> wait.getVisibility() == View.GONE);
        return c;
    }

    private static JSONObject classview(String courseId, String uid) throws Exception {
        return post("classview", "cr_id", courseId, "uid", uid).getJSONObject("data");
    }

    private static int focusIcon(CourseActivity a) {
        // The follow icon is identified by the resource its drawable was created from, so followed
        // and unfollowed states compare as resource ids.
        return shadowOf(((ImageView) a.findViewById(R.id.id_course_focus)).getDrawable()).getCreatedFromResId();
    }

    private static void follow(String courseId, String toast) throws Exception {
        open(courseId).get().findViewById(R.id.id_course_focus).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String firstComment(CourseActivity a) {
        ListAdapter adapter = ((PullToRefreshListView) a.findViewById(R.id.listView_comment)).getRefreshableView().getAdapter();
        // Fewer than three rows is treated as comments not loaded and gives null, which keeps a
        // waitFor waiting. Otherwise the item at position 1 is the first comment.
        return adapter == null || adapter.getCount() < 3 ? null : ((Comment) adapter.getItem(1)).getContent();
    }

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as active, so playing does not stop at the non-Wi-Fi
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work the button's handler posted before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IjkVideoView video(Intent intent) {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Idled so that the video view has its uri and layout before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (IjkVideoView) video.findViewById(R.id.videoview);
    }

    /** The list of my courses' "pay" or "fav" tab. */
    private static PullToRefreshListView mine(MineCourseActivity a, String type) {
        // Finds the tab's fragment by its type argument. If no fragment has that type, it throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineCourseFragment && type.equals(f.getArguments().getString("type"))) {
                return (PullToRefreshListView) f.getView().findViewById(R.id.mine_listView_course);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void closingACourseBeforeItsBannerArrivesIsSafe() throws Exception {
        // Created, started and resumed without setup, then finished and destroyed before its loads
        // can return. settle lets the late answers arrive against the destroyed screen, and the
        // test passes if nothing throws.
        ActivityController<CourseActivity> c = Robolectric.buildActivity(CourseActivity.class,
                new Intent().putExtra("courseId", "3")).create().start().resume();
        c.get().finish();
        c.pause().stop().destroy();
        settle();
    }

    @Test
    public void courseScreenShowsBannerInfoDescriptionAndComments() throws Exception {
        JSONObject view = classview("3", "");
        JSONObject comment = post("classeva", "cr_id", "3", "page", "1").getJSONArray("data").getJSONObject(0);
        final CourseActivity a = open("3").get();
        assertEquals(view.getString("pf_name"), text(a, R.id.id_pf_name));
        assertEquals(view.getString("cr_theme"), text(a, R.id.id_cr_theme));
        // Course 3 is free, so the fee reads 免费 and the button plays.
        assertEquals("免费", text(a, R.id.id_fee));
        assertEquals("立刻播放", text(a, R.id.pay));
        // cr_desc is shown as HTML rendered to text, so it is compared after Html.fromHtml.
        waitFor(() -> Html.fromHtml(view.getString("cr_desc")).toString().equals(text(a, R.id.id_cr_desc)));
        waitFor(() -> comment.getString("content").equals(firstComment(a)));
        final ImageView banner = (ImageView) a.findViewById(R.id.id_course_banner);
        waitFor(() -> banner.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void followAndPlayNeedALoginAndFollowToggles() throws Exception {
        // Logged out, both play and follow open LoginActivity, and follow passes action 1. After
        // login, follow switches the icon to the followed resource and the server's coursePic
        // reports is_focus. A new screen loads as followed, and tapping again unfollows and
        // restores the plain icon.
        final CourseActivity a = open("6").get();
        a.findViewById(R.id.pay).performClick();
        next(a, LoginActivity.class);
        a.findViewById(R.id.id_course_focus).performClick();
        assertEquals(1, next(a, LoginActivity.class).getIntExtra("action", 0));
        String uid = login();
        a.findViewById(R.id.id_course_focus).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.icon_focused_blcak, focusIcon(a));
        assertTrue(post("coursePic", "cr_id", "6", "uid", uid).getJSONObject("data").getBoolean("is_focus"));
        final CourseActivity again = open("6").get();
        waitFor(() -> focusIcon(again) == R.mipmap.icon_focused_blcak);
        again.findViewById(R.id.id_course_focus).performClick();
        waitFor(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.icon_focus, focusIcon(again));
    }

    @Test
    public void postedCommentIsListed() throws Exception {
        login();
        ActivityController<CourseActivity> c = open("12");
        c.get().findViewById(R.id.id_comment_btn).performClick();
        // The comment button opens the form for cr_id 12. Submitting with rating 4 shows a success
        // dialog whose OK closes the form. After the course screen is paused and resumed, the new
        // comment becomes the first one listed.
        Intent intent = next(c.get(), CommentFormActivity.class);
        assertEquals("12", intent.getStringExtra("cr_id"));
        CommentFormActivity form = Robolectric.buildActivity(CommentFormActivity.class, intent).setup().get();
        ((RatingBar) form.findViewById(R.id.flexibleRatingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.id_comment_content)).setText("做得很开心");
        form.submitComment(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("评论成功", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        final CourseActivity a = c.pause().resume().get();
        waitFor(() -> "做得很开心".equals(firstComment(a)));
    }

    @Test
    public void commentAfterLoggingInFromTheFormIsPosted() throws Exception {
        // The form is built before the login and still posts the comment.
        CommentFormActivity f = Robolectric.buildActivity(CommentFormActivity.class, new Intent().putExtra("cr_id", "12")).setup().get();
        login();
        ((RatingBar) f.findViewById(R.id.flexibleRatingBar)).setRating(4);
        ((EditText) f.findViewById(R.id.id_comment_content)).setText("好");
        f.submitComment(null);
        assertEquals("评论成功", ProfessorJobTest.waitForDialog());
    }

    @Test
    public void freeVideoCoursePlaysItsVid() throws Exception {
        login();
        // On Wi-Fi, a free video course goes straight to VideoActivity with the course's cr_url as
        // its vid.
        onWifi();
        CourseActivity a = open("1").get();
        a.findViewById(R.id.pay).performClick();
        assertEquals(classview("1", "").getString("cr_url"), next(a, VideoActivity.class).getStringExtra("vid"));
    }

    @Test
    public void onMobileNetworkTheDialogAsksBeforeALiveCoursePlays() throws Exception {
        login();
        // Course 5 is live. Without Wi-Fi reported, the dialog asks first: the negative button
        // starts nothing, and the positive one starts LiveActivity with cr_vid. That screen's
        // WebView then loads the watch page built from the vid.
        CourseActivity a = open("5").get();
        a.findViewById(R.id.pay).performClick();
        assertEquals("您当前使用的是非Wifi环境，是否继续播放",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.pay).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent live = next(a, LiveActivity.class);
        String vid = classview("5", "").getString("cr_vid");
        assertEquals(vid, live.getStringExtra("vid"));
        LiveActivity page = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        assertEquals("http://live.polyv.net/watch/" + vid + ".htm",
                shadowOf((WebView) page.findViewById(R.id.id_webView)).getLastLoadedUrl());
    }

    @Test
    public void unboughtPaidCourseOpensPayAndStaysUnbought() throws Exception {
        String uid = login();
        CourseActivity a = open("4").get();
        // An unbought paid course shows its cr_cost followed by ￥, and the button offers to buy.
        assertEquals(classview("4", uid).getString("cr_cost") + "￥", text(a, R.id.id_fee));
        assertEquals("立刻购买", text(a, R.id.pay));
        a.findViewById(R.id.pay).performClick();
        Intent pay = next(a, ActivePayActivity.class);
        assertEquals("4", pay.getStringExtra("courseId"));
        ActivePayActivity payPage = Robolectric.buildActivity(ActivePayActivity.class, pay).setup().get();
        // Submitting the pay page reaches PaySuccessActivity without buying. classview still
        // reports ispay false afterwards, and a new screen still offers to buy.
        payPage.findViewById(R.id.id_pay_submit).performClick();
        PaySuccessActivity done = Robolectric.buildActivity(PaySuccessActivity.class,
                next(payPage, PaySuccessActivity.class)).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) done.findViewById(R.id.listView_active);
        waitFor(() -> list.getRefreshableView().getAdapter() != null);
        // The success page's activity list holds the server's first page of activities plus two
        // more rows.
        assertEquals(post("activity", "page", "1").getJSONArray("data").length() + 2,
                list.getRefreshableView().getAdapter().getCount());
        assertFalse(classview("4", uid).getBoolean("ispay"));
        assertEquals("立刻购买", text(open("4").get(), R.id.pay));
    }

    @Test
    public void boughtCourseShowsBoughtPlaysAndIsListedAsBought() throws Exception {
        // server.markPaid records course 4 as bought for the logged-in user.
        server.markPaid(login(), "4");
        onWifi();
        CourseActivity a = open("4").get();
        assertEquals("已购买过", text(a, R.id.id_fee));
        a.findViewById(R.id.pay).performClick();
        next(a, VideoActivity.class);
        MineCourseActivity mine = Robolectric.buildActivity(MineCourseActivity.class, new Intent()).setup().get();
        final PullToRefreshListView pay = mine(mine, "pay"), fav = mine(mine, "fav");
        // The bought tab lists exactly course 4, and the followed tab has loaded and is empty.
        waitFor(() -> ids(pay).equals(Arrays.asList("4")) && fav.getRefreshableView().getAdapter() != null);
        assertEquals(Collections.emptyList(), ids(fav));
    }

    @Test
    public void videoPlaysItsVidOnlineAndTheControllerSwitchesTheLayout() {
        IjkVideoView view = video(new Intent(context(), VideoActivity.class).putExtra("vid", VID));
        // Online, the uri is the vid followed by _1.m3u8. Each click on the media layout moves to
        // the next layout type from 0 to 3 and toasts its name; types 1 and 3 share 缩放.
        assertEquals(VID + "_1.m3u8", view.getVideoUri().toString());
        View layout = view.findViewById(R.id.id_media_layout);
        assertTrue(layout.isShown());
        String[] names = {"原始尺寸", "缩放", "拉伸", "缩放"};
        for (int type = 0; type < 4; type++) {
            layout.performClick();
            assertEquals(type, view.getVideoLayout());
            assertEquals(names[type], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadedMp4AndPathExtraPlayLocally() throws Exception {
        // An mp4 named with the vid and _1 in the download directory is played by its absolute
        // path. The same Intent then also gets a path extra, and with both extras set the path is
        // played as given.
        File dir = Files.createTempDirectory("polyv").toFile();
        File mp4 = new File(dir, VID + "_1.mp4");
        Files.write(mp4.toPath(), new byte[]{0});
        System.setProperty("polyv.download.dir", dir.getPath());
        Intent intent = new Intent(context(), VideoActivity.class);
        assertEquals(mp4.getAbsolutePath(), video(intent.putExtra("vid", VID)).getVideoUri().toString());
        assertEquals("file:///sdcard/a.mp4", video(intent.putExtra("path", "file:///sdcard/a.mp4")).getVideoUri().toString());
    }

    @Test
    public void myCoursesThatCouldNotLoadDropTheMask() throws Exception {
        // With the bought list's URL failing, every dialog shown must end up closed.
        String url = Config.classpay;
        Config.classpay = server.baseUrl() + "nosuch";
        try {
            Robolectric.buildActivity(MineCourseActivity.class, new Intent()).setup();
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
        } finally {
            Config.classpay = url;
        }
    }

    @Test
    public void courseFollowedOnItsScreenIsInTheFollowedTabUntilUnfollowed() throws Exception {
        login();
        // follow opens a new course screen each time. Tapping the collect entry moves the pager to
        // item 1, the followed tab.
        follow("7", "关注成功");
        ActivityController<MineCourseActivity> c = Robolectric.buildActivity(MineCourseActivity.class, new Intent()).setup();
        c.get().findViewById(R.id.linear_course_collect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) c.get().findViewById(R.id.id_mine_viewpager)).getCurrentItem());
        final PullToRefreshListView fav = mine(c.get(), "fav");
        waitFor(() -> ids(fav).equals(Arrays.asList("7")));
        follow("7", "取消关注成功");
        final ListAdapter shown = fav.getRefreshableView().getAdapter();
        c.pause().resume();
        // After the course is unfollowed elsewhere, resume at first keeps the old rows. A new
        // adapter then replaces the old one, and the tab is empty.
        assertEquals(shown.getCount(), fav.getRefreshableView().getCount());
        waitFor(() -> fav.getRefreshableView().getAdapter() != shown);
        assertEquals(Collections.emptyList(), ids(fav));
    }

    @Test
    public void payTappedBeforeTheCourseArrivesAndPullUpOnFailedCommentsEnd() throws Exception {
        login();
        // The course info and comment URLs both fail. Tapping pay before the info arrives still
        // opens ActivePayActivity, and a pull-up on the comments that never loaded must end.
        String[] urls = {Config.classview, Config.classeva};
        Config.classview = Config.classeva = server.baseUrl() + "nosuch";
        try {
            CourseActivity a = Robolectric.buildActivity(CourseActivity.class,
                    new Intent(context(), CourseActivity.class).putExtra("courseId", "1")).setup().get();
            a.findViewById(R.id.pay).performClick();
            next(a, ActivePayActivity.class);
            pullUpEnds((PullToRefreshListView) a.findViewById(R.id.listView_comment));
        } finally {
            Config.classview = urls[0];
            Config.classeva = urls[1];
        }
    }
}
