/*
 * Drives the activity detail screen under Robolectric against the server that AppTest starts. Each
 * test opens the screen with an "acid" extra and waits for it to load. It then clicks buttons and
 * checks the intent started next, the latest toast or the message dialog. ApplyJobTest reuses the
 * static helpers open, signUp and fragment. Tests that change a static Config URL restore it in a
 * finally block, so later tests see the normal endpoints again.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldanix.common.Comment;
import com.zaldanix.common.Config;
import com.zaldanix.common.Member;
import com.zaldanix.fragment.ActiveCommentFragment;
import com.zaldanix.fragment.ActiveDetailFragment;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An activity's detail, its applicants, its description and its comments. */
public class ActiveDetailJobTest extends AppTest {

    @Test
    public void detailShowsTheActivityItsApplicantsAndDescription() throws Exception {
        // open returns only once the member grid has an adapter, so the text views read below are
        // already filled from the detail answer.
        ActiveDetailActivity detail = open("3");
        assertEquals("宝宝爬行比赛", text(detail, R.id.id_ac_name));
        // Joining the eight fields with "|" checks them in one assertion, and a mismatch prints
        // every field at once; the last field is the applicant count as text, which the member
        // list below must match.
        assertEquals("2017-07-15 09:30|0|海淀亲子中心|海淀区中关村大街1号|13800000003|6-18个月宝宝|报名中|已报名(2)",
                text(detail, R.id.id_ac_time) + "|" + text(detail, R.id.id_ac_cost) + "|" + text(detail, R.id.id_ac_manage)
                + "|" + text(detail, R.id.id_ac_address) + "|" + text(detail, R.id.id_ac_contact) + "|"
                + text(detail, R.id.id_ac_suit) + "|" + text(detail, R.id.id_ac_status) + "|" + text(detail, R.id.id_ac_apply));
        ImageView banner = detail.findViewById(R.id.id_ac_banner);
        // The banner image arrives separately, so the looper is idled until its bitmap is 16
        // pixels wide; an exception inside the condition is not caught by waitFor and fails the
        // test.
        waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 16);
        GridView heads = detail.findViewById(R.id.grid_member);
        // The grid's items are Member objects; only the ending of the first head path is compared,
        // so the host part of the URL does not matter.
        assertTrue(((Member) heads.getAdapter().getItem(0)).getHead().endsWith("head.png"));
        // The description sits in ActiveDetailFragment's view, not the activity layout, so it is
        // looked up there; trim drops whitespace around the loaded text.
        TextView desc = fragment(detail, ActiveDetailFragment.class).getView().findViewById(R.id.id_ac_desc);
        waitFor(() -> desc.getText().toString().trim().equals("看谁爬得最快，参与即有小礼物。"));

        // Under Robolectric the click only records the intent; the member screen is then built
        // from that same intent, so its "acid" extra carries over.
        detail.findViewById(R.id.id_view_all).performClick();
        Intent all = shadowOf(detail).getNextStartedActivity();
        assertEquals("3", all.getStringExtra("acid"));
        CircleMemberActivity members = Robolectric.buildActivity(CircleMemberActivity.class, all).setup().get();
        assertEquals("已报名", text(members, R.id.id_top_title));
        // rows counts the app's own adapter rows without the pull-to-refresh header and footer,
        // and 2 matches the "已报名(2)" shown on the detail.
        waitFor(() -> rows(list(members)) == 2);
        assertEquals("豆豆爸爸", ((Member) own(list(members)).getItem(0)).getNickname());
    }

    @Test
    public void signUpButtonAsksToLogInThenOpensTheFormOnlyOnce() throws Exception {
        ActiveDetailActivity detail = open("3");
        // With nobody logged in, the sign-up button must start LoginActivity instead of the form.
        signUp(detail);
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // login saves a fresh uid in the "userinfo" preferences, and a new detail screen is opened
        // only after that.
        String uid = login();
        detail = open("3");
        signUp(detail);
        Intent apply = shadowOf(detail).getNextStartedActivity();
        assertEquals(ApplyActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("3", apply.getStringExtra("acid"));

        // Signing up for activity 1 straight through applysave prepares the duplicate case without
        // going through the form.
        post("applysave", "uid", uid, "acid", "1", "contact", "王", "mobile", "13900000000", "remark", "");
        detail = open("1");
        signUp(detail);
        assertEquals("你已经报名过了", ShadowToast.getTextOfLatestToast());
        // A null next intent proves the button showed only the toast and started no form.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aPostedCommentIsListedFirst() throws Exception {
        login();
        ActiveDetailActivity detail = open("1");
        detail.findViewById(R.id.linear_active_comment).performClick();
        Fragment comments = fragment(detail, ActiveCommentFragment.class);
        // Waiting for at least three rows makes sure the first page has loaded before the count is
        // taken, rather than the count of an empty adapter.
        waitFor(() -> rows(list(comments)) >= 3);
        int before = rows(list(comments));
        comments.getView().findViewById(R.id.id_active_comment).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(EvaActivity.class.getName(), next.getComponent().getClassName());

        EvaActivity eva = Robolectric.buildActivity(EvaActivity.class, next).setup().get();
        ((EditText) eva.findViewById(R.id.comment_content)).setText("我们一家三口报名了");
        // The submit button is bound by android:onClick and has no id, so labelled finds it by its
        // text.
        labelled(eva, "提交").performClick();
        // dialog() skips the ProgressDialog loading masks and returns only a showing AlertDialog.
        waitFor(() -> dialog() != null);
        AlertDialog dialog = dialog();
        assertEquals("评论成功", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm button, the list must grow by exactly one, the new comment must be row
        // 0 and EvaActivity must be finishing.
        waitFor(() -> rows(list(comments)) == before + 1);
        assertTrue(eva.isFinishing());
        assertEquals("我们一家三口报名了", ((Comment) own(list(comments)).getItem(0)).getContent());
    }

    @Test
    public void commentBoxAsksToLogInAndEmptyTextIsRefused() throws Exception {
        ActiveDetailActivity detail = open("2");
        Fragment comments = fragment(detail, ActiveCommentFragment.class);
        comments.getView().findViewById(R.id.id_active_comment).performClick();
        // Without a login, the comment box button opens LoginActivity instead of EvaActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        login();
        // EvaActivity is built directly with acid "2", because the click above only recorded an
        // intent.
        EvaActivity eva = Robolectric.buildActivity(EvaActivity.class,
                new Intent(detail, EvaActivity.class).putExtra("acid", "2")).setup().get();
        labelled(eva, "提交").performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        // Asking activityeva directly shows that activity 2 still has no comments, so the refused
        // empty text stored nothing.
        assertEquals(0, post("activityeva", "acid", "2", "page", "1").getJSONArray("data").length());
    }

    @Test
    public void commentAfterLoggingInFromTheBoxIsPosted() throws Exception {
        // The screen is created before login, so the success below shows that a login made after
        // the screen was created is used when submitting.
        EvaActivity eva = Robolectric.buildActivity(EvaActivity.class, new Intent().putExtra("acid", "2")).setup().get();
        login();
        ((EditText) eva.findViewById(R.id.comment_content)).setText("好");
        labelled(eva, "提交").performClick();
        // The answer must be the same success message as in aPostedCommentIsListedFirst.
        assertEquals("评论成功", ProfessorJobTest.waitForDialog());
    }

    @Test
    public void commentsPullUpToTheNextPage() throws Exception {
        String uid = login();
        // Six comments on activity 7 are one more than the five rows the first page shows, so
        // exactly one spills onto page two.
        for (int i = 1; i <= 6; i++) {
            post("eva_add", "uid", uid, "acid", "7", "content", "评论" + i);
        }
        ActiveDetailActivity detail = open("7");
        Fragment comments = fragment(detail, ActiveCommentFragment.class);
        waitFor(() -> rows(list(comments)) == 5);
        pull(ptr(comments.getView()), true);
        waitFor(() -> rows(list(comments)) == 6);
        // The sixth row is "评论1", the first comment posted, so the list runs newest first: "评论6"
        // to "评论2" on page one, then "评论1" at index 5.
        assertEquals("评论1", ((Comment) own(list(comments)).getItem(5)).getContent());
    }

    @Test
    public void leavingBeforeTheCommentsArrive() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // The original URL is kept so the finally block can put the static field back for later
        // tests.
        String url = Config.activityeva;
        Config.activityeva = MineJobTest.held("{\"code\":1,\"data\":[],\"totalPage\":1}", go);
        try {
            // The screen goes through its whole lifecycle to destroy before the latch is counted
            // down, and settle then idles the looper for a while so any late answer is handled;
            // the test passes as long as nothing throws.
            Robolectric.buildActivity(ActiveDetailActivity.class, new Intent(context(), ActiveDetailActivity.class)
                    .putExtra("acid", "1")).setup().pause().stop().destroy();
            go.countDown();
            settle();
        } finally {
            Config.activityeva = url;
        }
    }

    @Test
    public void aFailedLoadDropsTheMaskAndSignUpOpensTheFormOfThisActivity() throws Exception {
        login();
        String url = Config.activityview;
        // A path the server does not have makes the detail load fail.
        Config.activityview = server.baseUrl() + "nosuch";
        try {
            ActivityController<ActiveDetailActivity> c = Robolectric.buildActivity(ActiveDetailActivity.class,
                    new Intent().putExtra("acid", "3")).setup();
            // The first dialog shown is the loading mask, and after the failure it must be hidden.
            Dialog mask = ShadowDialog.getShownDialogs().get(0);
            waitFor(() -> !mask.isShowing());
            Config.activityview = url;
            // The URL is restored and activity 2 is opened in between, then the first screen is
            // paused and resumed. The form must still get acid "3", so the first screen keeps its
            // own activity rather than the one opened last.
            open("2");
            c.pause().resume();
            signUp(c.get());
            assertEquals("3", next(c.get(), ApplyActivity.class).getStringExtra("acid"));
        } finally {
            Config.activityview = url;
        }
    }

    /** Opens the detail as a list row does and waits for the server's answer. */
    static ActiveDetailActivity open(String acid) throws Exception {
        Intent intent = new Intent(context(), ActiveDetailActivity.class).putExtra("acid", acid);
        ActiveDetailActivity detail = Robolectric.buildActivity(ActiveDetailActivity.class, intent).setup().get();
        GridView heads = detail.findViewById(R.id.grid_member);
        // The adapter is the sign that the detail answer has been applied; waitFor fails after 10
        // s if it never comes.
        waitFor(() -> heads.getAdapter() != null);
        return detail;
    }

    static void signUp(ActiveDetailActivity detail) {
        fragment(detail, ActiveDetailFragment.class).getView().findViewById(R.id.id_btn_con).performClick();
        // Idling runs whatever the click posted, such as a toast, before callers check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment in the activity's support manager that is of the given type, or
     * null; unlike AppTest.page it does not search child managers.
     */
    static Fragment fragment(ActiveDetailActivity detail, Class<?> type) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
