/*
 * Robolectric tests of the consultation flow: asking a question in ConsultiveActivity, seeing it
 * in MineReplyActivity, opening ReplyDetailActivity and rating an answer. Questions are sent
 * through the form or straight to the server with post, and server.answer adds a reply, so both
 * the waiting and the answered states can be checked. The helpers at the bottom hold the shared
 * steps: ask fills and sends the form, myReplies reaches the list through MainActivity's mine tab,
 * opened waits for an answer to show, and consults reads the user's questions from the server.
 */
package com.zaldanix.zaldanix;

import static com.zaldanix.zaldanix.ProfessorJobTest.click;
import static com.zaldanix.zaldanix.ProfessorJobTest.releaseLabel;
import static com.zaldanix.zaldanix.ProfessorJobTest.rowText;
import static com.zaldanix.zaldanix.ProfessorJobTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Consultations and my replies. */
public class ConsultJobTest extends AppTest {

    // ---- main flows

    @Test
    public void questionAskedFromTheFindPageIsListedInMyReplies() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.id_category);
        waitFor(() -> grid.getAdapter() != null);
        // The last cell of the find page's category grid opens the consultation form without a
        // pf_id extra.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        Intent intent = next(main);
        assertNull(intent.getStringExtra("pf_id"));

        ask(intent, "宝宝夜里总醒", "一岁宝宝夜里醒三四次，怎么办？");

        MineReplyActivity mine = myReplies();
        ListView lv = (ListView) list(mine.findViewById(R.id.listView_reply));
        waitFor(() -> rows(lv) == 1);
        // The question just asked is the only row, shown with its title, content and the 待回复 state
        // of an unanswered question.
        assertEquals("宝宝夜里总醒", rowText(lv, 0, R.id.id_reply_title));
        assertEquals("一岁宝宝夜里醒三四次，怎么办？", rowText(lv, 0, R.id.id_reply_content));
        assertEquals("待回复", rowText(lv, 0, R.id.id_reply_state));
    }

    @Test
    public void answeredQuestionShowsItsAnswerAndTakesARating() throws Exception {
        String uid = login();
        // Asked of pf_id 2, then answered on the server. Index 0 is the user's only question.
        ask(new Intent(context(), ConsultiveActivity.class).putExtra("pf_id", "2"), "发烧", "38度5要吃药吗？");
        server.answer(consults(uid).getJSONObject(0).getString("id"), "先物理降温，超过38度5可以用退烧药。");

        MineReplyActivity mine = myReplies();
        ListView lv = (ListView) list(mine.findViewById(R.id.listView_reply));
        waitFor(() -> rows(lv) == 1);
        assertEquals("已回复", rowText(lv, 0, R.id.id_reply_state));
        click(lv, 0);
        ReplyDetailActivity a = Robolectric.buildActivity(ReplyDetailActivity.class, next(mine)).setup().get();
        waitFor(() -> !text(a, R.id.id_reply_title).isEmpty());
        assertEquals("发烧", text(a, R.id.id_reply_title));
        assertEquals("38度5要吃药吗？", text(a, R.id.id_content));
        assertEquals("王建国", text(a, R.id.id_reply_professor));
        assertEquals("先物理降温，超过38度5可以用退烧药。", text(a, R.id.id_reply_recontent));
        // With an answer present, the reply box shows. A 'good' rating toasts 反馈成功 and hides the
        // rating row.
        assertEquals(View.VISIBLE, a.findViewById(R.id.id_reply_box).getVisibility());

        a.findViewById(R.id.id_good).performClick();
        waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.id_eva).getVisibility());
    }

    // ---- refusals and edge cases

    @Test
    public void emptyTitleOrContentIsRefusedWithItsMessage() throws Exception {
        String uid = login();
        ConsultiveActivity a = Robolectric.buildActivity(ConsultiveActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.id_consult_content)).setText("内容");
        labelled(a, "提交").performClick();
        assertEquals("标题内容不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.id_consult_title)).setText("标题");
        ((EditText) a.findViewById(R.id.id_consult_content)).setText("");
        labelled(a, "提交").performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(dialog());
        assertEquals(0, consults(uid).length());
    }

    @Test
    public void questionAfterLoggingInFromTheFormIsSent() throws Exception {
        // The form is built while logged out and the login happens afterwards; the submit still
        // succeeds with that login.
        ConsultiveActivity a = Robolectric.buildActivity(ConsultiveActivity.class).setup().get();
        login();
        ((EditText) a.findViewById(R.id.id_consult_title)).setText("标题");
        ((EditText) a.findViewById(R.id.id_consult_content)).setText("内容");
        labelled(a, "提交").performClick();
        assertEquals("咨询信息提交成功", waitForDialog());
    }

    @Test
    public void anAnswerIsRatedOnceAndAnUnansweredQuestionCannotBeRated() throws Exception {
        String uid = login();
        // A question added on the server with no answer: both the reply box and the rating row
        // stay hidden.
        post("consult_add", "uid", uid, "title", "问题", "content", "内容");
        String id = consults(uid).getJSONObject(0).getString("id");
        Intent open = new Intent(context(), ReplyDetailActivity.class).putExtra("id", id);
        ReplyDetailActivity waiting = Robolectric.buildActivity(ReplyDetailActivity.class, open).setup().get();
        waitFor(() -> "问题".equals(text(waiting, R.id.id_reply_title)));
        assertEquals(View.GONE, waiting.findViewById(R.id.id_reply_box).getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.id_eva).getVisibility());

        server.answer(id, "回答");
        // Two screens are opened on the same answer. A rating from first succeeds. second still
        // shows its rating row, so its tap reaches the server, which answers 您已经反馈过了, and the row
        // hides. A screen opened afterwards starts with the row hidden.
        ReplyDetailActivity first = opened(open);
        ReplyDetailActivity second = opened(open);
        first.findViewById(R.id.id_bad).performClick();
        waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
        second.findViewById(R.id.id_normal).performClick();
        waitFor(() -> "您已经反馈过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, second.findViewById(R.id.id_eva).getVisibility());
        assertEquals(View.GONE, opened(open).findViewById(R.id.id_eva).getVisibility());
    }

    @Test
    public void myRepliesPageByFiveNewestFirst() throws Exception {
        String uid = login();
        // With six questions, the first page lists five, newest first, so 问题6 is at the top. One
        // pull-up appends the last one, 问题1, at row 5. Another pull-up finds nothing more, keeps
        // six rows and sets the pull label to 没有了.
        for (int i = 1; i <= 6; i++) {
            post("consult_add", "uid", uid, "title", "问题" + i, "content", "内容");
        }
        MineReplyActivity a = myReplies();
        PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listView_reply);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) == 5);
        assertEquals("问题6", rowText(lv, 0, R.id.id_reply_title));

        pull(ptr, true);
        waitFor(() -> rows(lv) == 6);
        assertEquals("问题1", rowText(lv, 5, R.id.id_reply_title));
        pull(ptr, true);
        assertEquals(6, rows(lv));
        assertEquals("没有了", releaseLabel(ptr));
    }

    @Test
    public void pullingUpWithNothingLoadedEndsTheRefresh() throws Exception {
        // Set up without a login, so the list has nothing loaded; the pull-up must still end.
        pullUpEnds(ptr(Robolectric.buildActivity(MineReplyActivity.class).setup().get().getWindow().getDecorView()));
    }

    // ---- helpers

    /** Fills and sends the consultation form, then closes it by the answer's OK button. */
    private static void ask(Intent intent, String title, String content) throws Exception {
        ConsultiveActivity a = Robolectric.buildActivity(ConsultiveActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.id_consult_title)).setText(title);
        ((EditText) a.findViewById(R.id.id_consult_content)).setText(content);
        labelled(a, "提交").performClick();
        assertEquals("咨询信息提交成功", waitForDialog());
        // The positive button of the success dialog closes the form. Waiting for isFinishing means
        // the caller continues only after the form has closed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    /** My replies, opened from the mine tab. */
    private static MineReplyActivity myReplies() {
        // Tab extra 3 opens the mine tab. The reply entry's started intent is used to build the
        // list screen, as the app would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 3)).setup().get();
        main.findViewById(R.id.id_mine_reply).performClick();
        return Robolectric.buildActivity(MineReplyActivity.class, next(main)).setup().get();
    }

    private static ReplyDetailActivity opened(Intent open) throws Exception {
        ReplyDetailActivity a = Robolectric.buildActivity(ReplyDetailActivity.class, open).setup().get();
        // Returns only once the answer text is shown, so the rating row's visibility reflects a
        // loaded answer.
        waitFor(() -> !text(a, R.id.id_reply_recontent).isEmpty());
        return a;
    }

    private static JSONArray consults(String uid) throws Exception {
        // Only the first page is read, which holds the few questions these tests add.
        return post("consult_list", "uid", uid, "page", "1").getJSONArray("data");
    }
}
