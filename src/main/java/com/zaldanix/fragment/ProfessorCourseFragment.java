/*
 * Lists a professor's courses page by page in a pull-to-refresh list, and opens a course screen
 * when a row is tapped. The professor id arrives through the fragment arguments set by
 * getInstance. InitAsyncTask loads page one off the main thread and then builds the adapter. After
 * that, pull-down reloads from page one and pull-up fetches the next page, both through
 * LoadDataAsyncTask. Every load goes through getJsonData, which changes the shared page, totalPage
 * and list fields and keeps the static CourseListAdapter.URLS in step with list.
 */
package com.zaldanix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CourseListAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.zaldanix.CourseActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfessorCourseFragment extends Fragment {

    private ListView listView;
    /**
     * Accumulates every course fetched so far. getJsonData writes to it on background threads, and
     * onPostExecute reads it on the main thread to refill the adapter.
     */
    private ArrayList<Course> list = new ArrayList<>();
    private PullToRefreshListView ptListView;
    private CourseListAdapter adapter;
    private ILoadingLayout endlayout;

    /**
     * Next page to request, starting at 1. getJsonData advances it, and the pull listeners reset
     * it or compare it with totalPage.
     */
    private int page = 1;
    private int totalPage;
    private String pf_id;

    /**
     * Request parameters reused across loads, with each call overwriting the page and pf_id keys.
     * As a ConcurrentHashMap it rejects null values, so pf_id must be non-null before a load.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();
    private String URL = Config.proclass;

    /**
     * The id is stored in the arguments Bundle and read back in onCreateView, so it survives the
     * framework re-creating the fragment.
     */
    public static ProfessorCourseFragment getInstance(String id) {
        ProfessorCourseFragment p = new ProfessorCourseFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pf_id = getArguments().getString("id");

        View view = inflater.inflate(R.layout.fragment_professor_course , container , false);

        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_pf_course);
        // This inner ListView is handed to CourseListAdapter, while the adapter itself is set on
        // the pull-to-refresh wrapper.
        listView = ptListView.getRefreshableView();

        //异步执行
        new InitAsyncTask().execute();

        //Pull-Listview
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false , true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reset before the task starts, though getJsonData(true) sets page to 1 again
                // itself.
                page = 1;
                new LoadDataAsyncTask().execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // totalPage stays 0 until the first response arrives, so pull-up only ends the
                // refresh before then.
                if (page <= totalPage) {
                    new LoadDataAsyncTask().execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });

        //绑定事件
        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                // position - 1 maps the list position back to the adapter index, skipping the row
                // the pull-to-refresh list places ahead of the data.
                intent.putExtra("courseId", adapter.getItem(position-1).getId());
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * 获取数据
     */
    private List<Course> getJsonData(Boolean act) {

        // true means a fresh load. The list and the URL list are emptied together, so index i in
        // URLS stays the image of course i.
        if (act) {
            list.clear();
            CourseListAdapter.URLS.clear();
            page = 1;
        } else {
            // Otherwise the page goes up by one but never past totalPage. With page 2 and
            // totalPage 3 it becomes 3; with page 3 and totalPage 3 it stays 3, so the last page
            // is requested again.
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page = page + 1;
            }
        }

        myMap.put("page" , page);
        myMap.put("pf_id" , pf_id);

        try {
            String jsonString = HttpUtils.postRequest(URL, myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing data array throws here, before totalPage is read, so totalPage keeps its
            // old value.
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            totalPage = jsonObject.getInt("totalPage");

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                Course course = new Course(
                        jsonObject.getString("cr_theme"),
                        jsonObject.getString("pf_name"),
                        jsonObject.getString("cr_id"),
                        R.mipmap.course1,
                        jsonObject.getString("cr_view_total"),
                        jsonObject.getString("cr_score"),
                        jsonObject.getString("img_url"),
                        jsonObject.getString("cr_class_time"));
                list.add(course);
                CourseListAdapter.URLS.add(jsonObject.getString("img_url"));
            }
        } catch (JSONException e) {
            // On a parse error, the courses added before the failing entry stay in list and are
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * 异步加载初始数据
     */
    class InitAsyncTask extends AsyncTask<Void, Void, List<Course>> {
        @Override
        protected List<Course> doInBackground(Void... params) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Course> list) {
            super.onPostExecute(list);
            // After the user has left the screen there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
            // The adapter holds a copy, so the ListView sees rows change only on the main thread.
            adapter = new CourseListAdapter(getActivity(), R.layout.adapter_listview_course, new ArrayList<Course>(list) ,listView);
            ptListView.setAdapter(adapter);
        }
    }

    /**
     * 异步加载更多数据
     */
    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            // With the last page reached and a pull-up (for example page 3 of 3), only the release
            // label changes and nothing is fetched. A pull-down always reloads.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
            } else {
                getJsonData(params[0]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The adapter is emptied and refilled from the whole list, so both an appended page
            // and a reload show as a full replacement of the rows.
            adapter.clear();
            adapter.addAll(list);
            ptListView.onRefreshComplete();
        }
    }

}
