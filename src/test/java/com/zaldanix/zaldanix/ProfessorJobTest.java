/*
 * Covers the professor list, the professor detail with its four pages, and the list of followed
 * professors, each built with Robolectric against the shared test server and checked through
 * adapter rows. Rows are read and clicked through rowText and click, which add the ListView's
 * header count to the row index. Started screens are taken from next() and built from that intent,
 * while the screen behind them is paused and stopped and later restarted so it reloads. Failure
 * tests point Config URLs at an unknown path and restore them in finally, since those fields are
 * static.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.common.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Professor list, professor detail and my professors. */
public class ProfessorJobTest extends AppTest {

    // ---- main flows

    @Test
    public void listFromFindPageFiltersByTagAndOpensDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.id_expert_more).performClick();
        // next(main) returns the intent main started; building from it opens the list as the app
        // would.
        ProfessorActivity a = Robolectric.buildActivity(ProfessorActivity.class, next(main)).setup().get();
        ListView lv = (ListView) list(a.findViewById(R.id.listView_professor));
        // The first page holds five professors.
        waitFor(() -> rows(lv) == 5);

        // Picks item 1 of the show pop-up, which relabels the button and reloads the list with
        // that filter.
        choose(a.getWindow().getDecorView(), R.id.showPop, R.id.popListView, 1);
        assertEquals("儿科医生", text(a, R.id.showPop));
        waitFor(() -> rows(lv) == 2);
        assertEquals("王建国", rowText(lv, 0, R.id.id_pf_name));
        assertEquals("赵强", rowText(lv, 1, R.id.id_pf_name));
        assertEquals("成都", rowText(lv, 1, R.id.id_pf_area));

        // Clicking the second filtered row must start the detail with that professor's id as the
        // string extra pf_id.
        click(lv, 1);
        Intent detail = next(a);
        assertEquals(ProfessorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("6", detail.getStringExtra("pf_id"));
    }

    @Test
    public void detailShowsHeaderAndItsFourPagesAndTakesAComment() throws Exception {
        login();
        // detail() returns only once the header name is filled in.
        ActivityController<ProfessorDetailActivity> c = detail("1");
        ProfessorDetailActivity a = c.get();
        assertEquals("北京", text(a, R.id.id_pf_area));
        assertEquals("3", text(a, R.id.id_pf_classrooms));
        // Service rows follow this professor's data: the second is visible, the third gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.id_pf_service2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.id_pf_service3).getVisibility());
        // The description page loads on its own, so the test waits for it before reading the
        // field, education and experience text.
        waitFor(() -> !text(a, R.id.id_pf_desc).isEmpty());
        assertEquals("儿童营养、孕期膳食", text(a, R.id.id_pf_field_str));
        // Each education and experience entry ends with a newline, the last included.
        assertEquals("北京大学 营养与食品卫生学 硕士\n", text(a, R.id.id_pf_edu_str));
        assertEquals("北京某妇幼保健院营养科 10年\n母婴社区营养专栏作者\n", text(a, R.id.id_pf_exp_str));
        // This professor has no topics, so the topic page shows an empty-list label.
        assertNotNull(labelled(a, "暂无话题"));

        a.findViewById(R.id.id_btn_con).performClick();
        Intent consult = next(a);
        assertEquals(ConsultiveActivity.class.getName(), consult.getComponent().getClassName());
        assertEquals("1", consult.getStringExtra("pf_id"));

        ListView courses = (ListView) list(a.findViewById(R.id.listView_pf_course));
        // Three courses are expected before the first is clicked.
        waitFor(() -> rows(courses) == 3);
        assertEquals("宝宝辅食添加全攻略", rowText(courses, 0, R.id.courseTitle));
        click(courses, 0);
        // A course click passes its id as the string extra courseId.
        assertEquals("1", next(a).getStringExtra("courseId"));

        a.findViewById(R.id.id_comment_btn).performClick();
        Intent form = next(a);
        assertEquals("1", form.getStringExtra("pf_id"));
        // The detail is paused and stopped while the form runs, as it would be behind it.
        c.pause().stop();
        CommentFormActivity f = Robolectric.buildActivity(CommentFormActivity.class, form).setup().get();
        ((RatingBar) f.findViewById(R.id.flexibleRatingBar)).setRating(4);
        ((EditText) f.findViewById(R.id.id_comment_content)).setText("专家讲得很透彻");
        labelled(f, "提交").performClick();
        // Success is reported in a dialog whose positive button closes the form.
        assertEquals("评论成功", waitForDialog());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(f::isFinishing);

        // Restarting the detail reloads its comments, and the new comment must be the first row.
        c.restart().start().resume();
        ListView comments = (ListView) list(a.findViewById(R.id.listView_pf_comment));
        waitFor(() -> rows(comments) > 0 && "专家讲得很透彻".equals(rowText(comments, 0, R.id.comment_content)));
    }

    @Test
    public void myProfessorsListsTheFollowedOnesAndUnfollowingRemovesOne() throws Exception {
        String uid = login();
        // Follows professor 3 straight through the server and professor 2 through the detail
        // button, so two entries are expected below.
        post("profocus", "pf_id", "3", "uid", uid);
        ProfessorDetailActivity followed = detail("2").get();
        followed.findViewById(R.id.id_pf_focus).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        followed.finish();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 3)).setup().get();
        main.findViewById(R.id.id_mine_professor).performClick();
        ActivityController<MineProfessorActivity> c =
                Robolectric.buildActivity(MineProfessorActivity.class, next(main)).setup();
        ListView lv = (ListView) list(c.get().findViewById(R.id.listView_professor));
        waitFor(() -> rows(lv) == 2);
        assertEquals("王建国", rowText(lv, 0, R.id.id_pf_name));
        assertEquals("张丽", rowText(lv, 1, R.id.id_pf_name));

        click(lv, 0);
        c.pause().stop();
        // Unfollowing the first entry from its detail page, then restarting the list, must leave
        // one row.
        ProfessorDetailActivity d = Robolectric.buildActivity(ProfessorDetailActivity.class, next(c.get()))
                .setup().get();
        waitFor(() -> !text(d, R.id.id_pf_name).isEmpty());
        d.findViewById(R.id.id_pf_focus).performClick();
        waitFor(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
        d.finish();

        c.restart().start().resume();
        waitFor(() -> rows(lv) == 1 && "张丽".equals(rowText(lv, 0, R.id.id_pf_name)));
    }

    // ---- refusals and edge cases

    @Test
    public void filtersStackAcrossChoicesAndSortOrdersTheRows() throws Exception {
        ProfessorActivity a = Robolectric.buildActivity(ProfessorActivity.class).setup().get();
        ListView lv = (ListView) list(a.findViewById(R.id.listView_professor));
        waitFor(() -> rows(lv) == 5);

        // Type choice 2 keeps three rows, sort choice 2 reorders those three, and show choice 1
        // narrows them to two, so each choice applies on top of the earlier ones.
        choose(a.getWindow().getDecorView(), R.id.typePop, R.id.typeListView, 2);
        assertEquals("视频咨询", text(a, R.id.typePop));
        waitFor(() -> rows(lv) == 3);
        assertEquals("王建国,张丽,赵强", names(lv));

        choose(a.getWindow().getDecorView(), R.id.sortPop, R.id.sortListView, 2);
        assertEquals("课程最多", text(a, R.id.sortPop));
        waitFor(() -> names(lv).equals("张丽,王建国,赵强"));

        choose(a.getWindow().getDecorView(), R.id.showPop, R.id.popListView, 1);
        waitFor(() -> names(lv).equals("王建国,赵强"));
    }

    @Test
    public void pullingUpAddsTheNextPageUntilTheLastAndPullingDownStartsOver() throws Exception {
        ProfessorActivity a = Robolectric.buildActivity(ProfessorActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listView_professor);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) == 5);

        // A pull-up loads page two, which adds one row for six in all.
        pull(ptr, true);
        waitFor(() -> rows(lv) == 6);
        assertEquals("赵强", rowText(lv, 5, R.id.id_pf_name));

        // A second pull-up after the last page adds no row and switches the footer's release
        // label.
        pull(ptr, true);
        assertEquals(6, rows(lv));
        assertEquals("没有了", releaseLabel(ptr));

        // A pull-down reloads the first page, back to five rows.
        pull(ptr, false);
        waitFor(() -> rows(lv) == 5);
        assertEquals("李敏", rowText(lv, 0, R.id.id_pf_name));
    }

    @Test
    public void followTogglesTheIconAndFansAndNeedsALogin() throws Exception {
        ActivityController<ProfessorDetailActivity> c = detail("4");
        ProfessorDetailActivity a = c.get();
        a.findViewById(R.id.id_pf_focus).performClick();
        // Without a login, follow opens LoginActivity with action 1 and shows no toast.
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("action", 0));
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        login();
        // The fan count is read before following so the change can be checked both ways.
        int fans = Integer.parseInt(text(a, R.id.id_pf_fans));
        a.findViewById(R.id.id_pf_focus).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        // The icon is compared by the resource it was created from.
        assertEquals(R.mipmap.icon_focused, icon(a));
        // The fan count changes only after pause and resume reload the header.
        c.pause().resume();
        waitFor(() -> text(a, R.id.id_pf_fans).equals(String.valueOf(fans + 1)));

        a.findViewById(R.id.id_pf_focus).performClick();
        waitFor(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.icon_focus_white, icon(a));
        c.pause().resume();
        waitFor(() -> text(a, R.id.id_pf_fans).equals(String.valueOf(fans)));
    }

    @Test
    public void afterAFailedLoadAPullUpEndsAndAFailedPullDownIsReported() throws Exception {
        String url = Config.prolist;
        // Every list request now fails, including the first page.
        Config.prolist = server.baseUrl() + "nosuch";
        try {
            ProfessorActivity a = Robolectric.buildActivity(ProfessorActivity.class).setup().get();
            PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listView_professor);
            // After the first page fails, a pull-up must end rather than stay loading.
            pullUpEnds(ptr);
            // Clears earlier toasts so the assertion sees only the pull-down's toast.
            ShadowToast.reset();
            pull(ptr, false);
            assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
        } finally {
            Config.prolist = url;
        }
    }

    @Test
    public void aFailedFollowLeavesTheButtonUsable() throws Exception {
        login();
        String url = Config.profocus;
        Config.profocus = server.baseUrl() + "nosuch";
        try {
            View focus = detail("2").get().findViewById(R.id.id_pf_focus);
            focus.performClick();
            // The button must become clickable again after the failed call, so the user can retry.
            waitFor(focus::isClickable);
        } finally {
            Config.profocus = url;
        }
    }

    @Test
    public void closingTheDetailBeforeItsAnswerIsSafe() throws Exception {
        ActivityController<ProfessorDetailActivity> c = Robolectric.buildActivity(ProfessorDetailActivity.class,
                new Intent().putExtra("pf_id", "1")).create().start().resume();
        c.get().finish();
        c.pause().stop().destroy();
        settle();
    }

    @Test
    public void returningToMyProfessorsTellsTheListItWasEmptied() throws Exception {
        // One professor is followed, so the list starts with one row.
        post("profocus", "pf_id", "3", "uid", login());
        ActivityController<MineProfessorActivity> c = Robolectric.buildActivity(MineProfessorActivity.class).setup();
        ListView lv = (ListView) list(c.get().findViewById(R.id.listView_professor));
        waitFor(() -> rows(lv) == 1);
        // A full stop and restart makes the screen reload its list.
        c.pause().stop().restart().start().resume();
        // ListView.getCount() is the count the list was last told of, so it must match the adapter
        // right after the restart, before the reload's answer lands.
        assertEquals(lv.getAdapter().getCount(), lv.getCount());
        waitFor(() -> rows(lv) == 1);
    }

    @Test
    public void commentFormWantsAScoreThenAText() throws Exception {
        login();
        // Comment count before the attempts, compared at the end to prove neither attempt was
        // stored.
        int before = post("proeva", "pf_id", "3", "page", "1").getJSONArray("data").length();
        CommentFormActivity f = Robolectric.buildActivity(CommentFormActivity.class,
                new Intent().putExtra("pf_id", "3")).setup().get();
        ((EditText) f.findViewById(R.id.id_comment_content)).setText("很好");
        labelled(f, "提交").performClick();
        // Text without a score is refused first.
        assertEquals("请先评分", ShadowToast.getTextOfLatestToast());

        ((RatingBar) f.findViewById(R.id.flexibleRatingBar)).setRating(5);
        ((EditText) f.findViewById(R.id.id_comment_content)).setText("");
        labelled(f, "提交").performClick();
        // A score without text is refused next; no dialog appears and the server count is
        // unchanged.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(dialog());
        assertEquals(before, post("proeva", "pf_id", "3", "page", "1").getJSONArray("data").length());
    }

    @Test
    public void failedPagesCloseTheMaskAndEndPullUps() throws Exception {
        String[] urls = {Config.prodesc, Config.proclass, Config.proeva};
        // The chained assignment points all three page URLs at the same unknown path; their old
        // values are saved in urls first.
        Config.prodesc = Config.proclass = Config.proeva = server.baseUrl() + "nosuch";
        try {
            ProfessorDetailActivity a = detail("1").get();
            // Waits until no dialog shown so far is still showing, i.e. every loading mask has
            // closed.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            pullUpEnds((PullToRefreshListView) a.findViewById(R.id.listView_pf_course));
            pullUpEnds((PullToRefreshListView) a.findViewById(R.id.listView_pf_comment));
        } finally {
            Config.prodesc = urls[0];
            Config.proclass = urls[1];
            Config.proeva = urls[2];
        }
    }

    // ---- helpers

    /** Opens a professor's detail as the lists do and waits for its header. */
    static ActivityController<ProfessorDetailActivity> detail(String pfId) throws Exception {
        ActivityController<ProfessorDetailActivity> c = Robolectric.buildActivity(ProfessorDetailActivity.class,
                new Intent(context(), ProfessorDetailActivity.class).putExtra("pf_id", pfId)).setup();
        waitFor(() -> !text(c.get(), R.id.id_pf_name).isEmpty());
        return c;
    }

    static String rowText(ListView lv, int row, int id) {
        // The adapter's positions count header views, so data row 0 is at getHeaderViewsCount();
        // passing a null convertView builds a fresh row.
        View v = lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String names(ListView lv) {
        StringBuilder s = new StringBuilder();
        // Joins the names with commas, e.g. three rows give "A,B,C", so order is checked in one
        // assert.
        for (int i = 0; i < rows(lv); i++) {
            s.append(i == 0 ? "" : ",").append(rowText(lv, i, R.id.id_pf_name));
        }
        return s.toString();
    }

    /** Clicks a row as the user does: the app's listeners take positions counted with the header. */
    static void click(ListView lv, int row) {
        // The view is null and the id 0; only the position is used.
        lv.performItemClick(null, row + lv.getHeaderViewsCount(), 0);
    }

    /** The label the bottom loading view shows on release ("没有了" after the last page). */
    static String releaseLabel(PullToRefreshListView ptr) throws Exception {
        // Reflection reaches the private footer layout of the pull-to-refresh base and the
        // mReleaseLabel field declared on that layout's superclass; renaming either in the library
        // breaks this helper.
        Method m = PullToRefreshBase.class.getDeclaredMethod("getFooterLayout");
        m.setAccessible(true);
        Object layout = m.invoke(ptr);
        Field f = layout.getClass().getSuperclass().getDeclaredField("mReleaseLabel");
        f.setAccessible(true);
        return String.valueOf(f.get(layout));
    }

    private static int icon(Activity a) {
        // Robolectric's shadow records the resource a drawable was created from, so the icon
        // compares with mipmap ids.
        return shadowOf(((ImageView) a.findViewById(R.id.id_pf_focus)).getDrawable()).getCreatedFromResId();
    }

    static String waitForDialog() throws Exception {
        // Returns the message text of the dialog once one appears.
        waitFor(() -> dialog() != null);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
