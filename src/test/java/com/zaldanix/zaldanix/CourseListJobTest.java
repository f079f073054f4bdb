/*
 * Checks the course lists (course tab, tag page, hot/live/recommended type lists and search)
 * against the server. Each check compares the cr_id values on screen with the server's answer to
 * the same parameters: served asks the server directly and ids reads the adapter. So an assertion
 * means the screen shows exactly the server's page, in order, for a given tag, sort, type or
 * query. Tests that point a static Config URL at a missing path restore it in finally, so later
 * tests see the real value.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
import com.zaldanix.fragment.CourseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CourseListJobTest extends AppTest {

    /** The cr_id of the courses a pull-to-refresh list shows. */
    static List<String> ids(PullToRefreshListView ptr) {
        List<String> ids = new ArrayList<>();
        ListAdapter a = ptr.getRefreshableView().getAdapter();
        // A null adapter yields an empty list instead of failing, so callers can poll this before
        // the first load has finished.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Rows that are not Course items are skipped, so only course ids take part in
            // comparisons.
            if (a.getItem(i) instanceof Course) {
                ids.add(((Course) a.getItem(i)).getId());
            }
        }
        return ids;
    }

    /** The cr_id of the courses the server answers to these params. */
    static List<String> served(String endpoint, String... params) throws Exception {
        // Reads the reply's data array; a reply without one throws JSONException and so fails the
        // calling test.
        JSONArray data = post(endpoint, params).getJSONArray("data");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getString("cr_id"));
        }
        return ids;
    }

    private static PullToRefreshListView list(View root) throws Exception {
        final PullToRefreshListView ptr = (PullToRefreshListView) root.findViewById(R.id.listView_course);
        // Returns only once a load has set an adapter, so callers never compare against a list
        // that has not loaded yet.
        waitFor(() -> ptr.getRefreshableView().getAdapter() != null);
        return ptr;
    }

    private static View courseTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.tab_course).performClick();
        // Idling the main looper runs the pending fragment transaction, so the CourseFragment is
        // attached before the loop looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no course tab");
    }

    private static CourseTypeActivity typeList(String type) {
        return Robolectric.buildActivity(CourseTypeActivity.class,
                new Intent(context(), CourseTypeActivity.class).putExtra("type", type)).setup().get();
    }

    private static SearchActivity search(String q) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("prev", "find")).setup().get();
        ((EditText) search.findViewById(R.id.id_query)).setText(q);
        // The text is set before the click, so the search sees it; the returned activity may still
        // be loading.
        search.findViewById(R.id.id_search).performClick();
        return search;
    }

    @Test
    public void courseTabFiltersByTagAndOpensACourse() throws Exception {
        View tab = courseTab();
        final PullToRefreshListView ptr = list(tab);
        // The unfiltered first page must match before any filter is picked.
        assertEquals(served("classUrl", "page", "1"), ids(ptr));
        // Tag index 1 is used; the label choose returns for popup row 1 must equal that tag's
        // name.
        JSONObject tag = post("tag").getJSONObject("data").getJSONArray("tag").getJSONObject(1);
        assertEquals(tag.getString("tag_name"), choose(tab, R.id.showPop, R.id.popListView, 1));
        final List<String> tagged = served("classUrl", "page", "1", "tag", tag.getString("tag_id"));
        // The filtered reload finishes later, so the test polls until the list equals the tagged
        // first page.
        waitFor(() -> ids(ptr).equals(tagged));
        // Position 1 opens the first tagged course, as the courseId check against index 0 shows.
        ptr.getRefreshableView().performItemClick(null, 1, 1);
        assertEquals(tagged.get(0), next((Activity) tab.getContext(), CourseActivity.class).getStringExtra("courseId"));
        tab.findViewById(R.id.id_btn_professor).performClick();
        next((Activity) tab.getContext(), ProfessorActivity.class);
    }

    @Test
    public void pullUpAddsPagesUntilTheLastAndPullDownStartsAgain() throws Exception {
        PullToRefreshListView ptr = list(courseTab());
        List<String> all = served("classUrl", "page", "1");
        // totalPage sets how many pull-ups are needed; with 3 pages the loop pulls twice,
        // appending the ids of pages 2 and 3 to all.
        int pages = post("classUrl", "page", "1").getInt("totalPage");
        assertTrue(pages > 1);
        for (int page = 2; page <= pages; page++) {
            pull(ptr, true);
            all.addAll(served("classUrl", "page", "" + page));
            assertEquals(all, ids(ptr));
        }
        // One pull past the last page adds nothing; dragging again and reading the last child
        // before release shows the end-of-list footer text.
        pull(ptr, true);
        drag(ptr, true);
        View footer = ptr.getChildAt(ptr.getChildCount() - 1);
        assertEquals("没有了", ((TextView) footer.findViewById(R.id.pull_to_refresh_text)).getText().toString());
        release(ptr);
        assertEquals(all, ids(ptr));
        // Pull-down starts over at page 1, dropping every appended page.
        pull(ptr, false);
        assertEquals(served("classUrl", "page", "1"), ids(ptr));
    }

    @Test
    public void tagPageStartsFilteredAndAddsSortAndType() throws Exception {
        // The tag and tagname extras make the page start filtered by tag 2 with its name on the
        // tag button.
        CourseTagActivity page = Robolectric.buildActivity(CourseTagActivity.class, new Intent(context(),
                CourseTagActivity.class).putExtra("tag", "2").putExtra("tagname", "医疗健康")).setup().get();
        View root = page.getWindow().getDecorView();
        final PullToRefreshListView ptr = list(root);
        assertEquals("医疗健康", ((Button) page.findViewById(R.id.showPop)).getText().toString());
        assertEquals(served("classUrl", "page", "1", "tag", "2"), ids(ptr));
        JSONObject options = post("tag").getJSONObject("data");
        JSONObject sort = options.getJSONArray("sort").getJSONObject(0);
        assertEquals(sort.getString("name"), choose(root, R.id.sortPop, R.id.sortListView, 0));
        final List<String> sorted = served("classUrl", "page", "1", "tag", "2", "key", sort.getString("key"),
                "sortType", sort.getString("sortType"));
        // The sorted page must differ from the tag-only page, otherwise the wait below would pass
        // with no reload at all.
        assertNotEquals(sorted, ids(ptr));
        waitFor(() -> ids(ptr).equals(sorted));
        JSONObject type = options.getJSONArray("type").getJSONObject(0);
        assertEquals(type.getString("type_name"), choose(root, R.id.typePop, R.id.typeListView, 0));
        final List<String> typed = served("classUrl", "page", "1", "tag", "2", "key", sort.getString("key"),
                "sortType", sort.getString("sortType"), "type", type.getString("cr_type"));
        // Likewise the typed page must differ from the sorted one for the wait below to prove a
        // reload.
        assertNotEquals(sorted, typed);
        waitFor(() -> ids(ptr).equals(typed));
    }

    @Test
    public void tagPageAfterAFailedLoadEndsAPullUpAndReportsAFailedPullDown() throws Exception {
        String url = Config.classUrl;
        // Config.classUrl is static, so the original is kept and restored in finally even if an
        // assertion fails.
        Config.classUrl = server.baseUrl() + "nosuch";
        try {
            PullToRefreshListView ptr = list(Robolectric.buildActivity(CourseTagActivity.class).setup().get()
                    .getWindow().getDecorView());
            // After the failed load a pull-up must still end; the toast is reset so only the
            // pull-down's failure toast is checked.
            pull(ptr, true);
            ShadowToast.reset();
            pull(ptr, false);
            assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
        } finally {
            Config.classUrl = url;
        }
    }

    @Test
    public void typeListsShowTheirTitlesAndCourses() throws Exception {
        // Each row holds the type extra, the expected title and the endpoint whose first page the
        // list must equal.
        String[][] cases = {{"hot", "热门课程", "hotall"}, {"live", "直播课程", "liveall"}, {"recom", "推荐课程", "recomall"}};
        for (String[] c : cases) {
            CourseTypeActivity page = typeList(c[0]);
            PullToRefreshListView ptr = list(page.getWindow().getDecorView());
            assertEquals(c[1], ((TextView) page.findViewById(R.id.id_course_type)).getText().toString());
            assertEquals(served(c[2], "page", "1"), ids(ptr));
        }
    }

    @Test
    public void recommendedListPutsTheUsersHobbiesFirst() throws Exception {
        String uid = login();
        // Saving hobby 4 for this user makes the personal first page differ from the anonymous
        // one, which is asserted before the screen is read.
        post("hobbysave", "uid", uid, "hobby", "4");
        List<String> mine = served("recomall", "page", "1", "uid", uid);
        assertNotEquals(served("recomall", "page", "1"), mine);
        assertEquals(mine, ids(list(typeList("recom").getWindow().getDecorView())));
    }

    @Test
    public void searchListsMatchingCoursesAndOpensOne() throws Exception {
        SearchActivity search = search("宝宝");
        PullToRefreshListView ptr = list(search.getWindow().getDecorView());
        List<String> found = served("classsearch", "page", "1", "q", "宝宝");
        // A non-empty result keeps the click check below meaningful.
        assertFalse(found.isEmpty());
        assertEquals(found, ids(ptr));
        ptr.getRefreshableView().performItemClick(null, 1, 1);
        assertEquals(found.get(0), next(search, CourseActivity.class).getStringExtra("courseId"));
    }

    @Test
    public void emptySearchShowsItsMessageAndSendsNothing() throws Exception {
        SearchActivity search = search("");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // settle lets queued work run; a null adapter afterwards shows no list was loaded for the
        // empty query.
        settle();
        assertNull(((PullToRefreshListView) search.findViewById(R.id.listView_course)).getRefreshableView().getAdapter());
    }

    @Test
    public void pullUpAfterAFailedFirstLoadEnds() throws Exception {
        String url = Config.classUrl;
        Config.classUrl = server.baseUrl() + "nosuch";
        try {
            // list returning shows that even a failed first load sets an adapter, and the pull-up
            // must then end.
            pullUpEnds(list(courseTab()));
        } finally {
            Config.classUrl = url;
        }
    }

    @Test
    public void pullsBeforeAnySearchEnd() throws Exception {
        // With the empty query nothing is loaded, so both pulls run on a list without data and
        // must still end.
        PullToRefreshListView ptr = (PullToRefreshListView) search("").findViewById(R.id.listView_course);
        pull(ptr, false);
        pull(ptr, true);
    }

    @Test
    public void failedLoadsEnd() throws Exception {
        String search = Config.classsearch, hot = Config.hotall;
        // Both static URLs are redirected at once and restored afterwards; each list call
        // returning shows the failed load still sets an adapter.
        Config.classsearch = Config.hotall = server.baseUrl() + "nosuch";
        try {
            list(search("宝宝").getWindow().getDecorView());
            pull(list(typeList("hot").getWindow().getDecorView()), true);
        } finally {
            Config.classsearch = search;
            Config.hotall = hot;
        }
    }
}
