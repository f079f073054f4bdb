/*
 * Shows a paged, pull-to-refresh list of courses, and opens a course when one is tapped; the title
 * and endpoint come from the "type" extra. CourseAsyncTask loads the first page and builds the
 * adapter. Later pulls go through LoadDataAsyncTask, which clears and refills that same adapter,
 * so it must exist before a pull finishes. Both tasks call getJsonData on a background thread.
 * getJsonData moves the shared page counter, fetches one page through the blocking postRequest,
 * and fills the shared list and CourseListAdapter.URLS.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CourseListAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类型课程列表 and 热门课程列表
 */
public class CourseTypeActivity extends Activity {

    private PullToRefreshListView ptListView;
    /**
     * Page count from the last response that parsed. It stays 0 until one arrives, so until then a
     * pull-up only ends the refresh.
     */
    private int totalPage;
    private ListView listView;
    private CourseListAdapter adapter;
    private ILoadingLayout endlayout;
    /**
     * Every course loaded so far, in display order. getJsonData fills it on a background thread,
     * and it is copied into the adapter on the main thread.
     */
    private ArrayList<Course> list = new ArrayList<>();
    /**
     * 1-based number of the page last requested; getJsonData resets or advances it before each
     * request.
     */
    private int page = 1;
    /**
     * Extra request parameters merged into every post; only "page" is put here.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();
    private CustomProgressDialog progressDialog = null;
    private String typeCourse;
    /**
     * Endpoint for this screen; stays null when the type extra is none of "hot", "live" or
     * "recom".
     */
    private String URL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_type);
        Intent i = getIntent();
        typeCourse = i.getStringExtra("type");
        TextView title = (TextView) findViewById(R.id.id_course_type);
        if ("hot".equals(typeCourse)) {
            title.setText("热门课程");
            URL = Config.hotall;
        } else if ("live".equals(typeCourse)) {
            title.setText("直播课程");
            URL = Config.liveall;
        } else if ("recom".equals(typeCourse)) {
            title.setText("推荐课程");
            URL = Config.recomall;
        }
        progressDialog = ToolUntils.mask(this);
        progressDialog.show();
        ptListView = (PullToRefreshListView) findViewById(R.id.listView_course);
        listView = ptListView.getRefreshableView();
        new CourseAsyncTask().execute();
        // BOTH turns on pull-down, which reloads from page 1, and pull-up, which requests the next
        // page.
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The proxy covers only the footer (start false, end true), so these labels apply to
        // pull-up alone.
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                /**下拉刷新操作*/
                new LoadDataAsyncTask().execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When page is past totalPage, a pull-up starts no task and only ends the refresh.
                if (page <= totalPage) {
                    // false makes getJsonData advance to the next page instead of starting over.
                    new LoadDataAsyncTask().execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CourseTypeActivity.this, CourseActivity.class);
                // The code treats position 1 as the first course, so the index into list is
                // shifted down by one.
                intent.putExtra("courseId", list.get(position - 1).getId());
                startActivity(intent);
            }
        });

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 异步加载数据
     **/
    class CourseAsyncTask extends AsyncTask<String, Void, List<Course>> {
        @Override
        protected List<Course> doInBackground(String... params) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Course> courses) {
            super.onPostExecute(courses);
            // courses is the field list; the adapter holds a copy, so the ListView sees rows
            // change only on the main thread.
            adapter = new CourseListAdapter(CourseTypeActivity.this, R.layout.adapter_listview_course, new ArrayList<Course>(courses), listView);
            listView.setAdapter(adapter);
            progressDialog.dismiss();
        }
    }

    /**
     * act true starts over: list and URLS are emptied and page 1 is requested. act false moves to
     * the next page and appends its courses to what list already holds.
     */
    private List<Course> getJsonData(Boolean act) {
        if (act) {
            list.clear();
            CourseListAdapter.URLS.clear();
            page = 1;
        } else {
            // The counter is clamped at totalPage: with totalPage 5, page 4 becomes 5 and page 5
            // stays 5.
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page++;
            }
        }
        myMap.put("page", page);
        JSONObject jsonObject;
        JSONArray jsonArray;
        String jsonString;
        try {
            jsonString = postRequest(myMap);
            // No response returns list unchanged, although page has already been moved above.
            if (jsonString == null) {
                return list;
            }
            jsonObject = new JSONObject(jsonString);
            jsonArray = jsonObject.getJSONArray("data");
            // totalPage is refreshed from every page response, so a change on the server shows up
            // on the next pull.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Course course = new Course(jsonObject.getString("cr_theme"), jsonObject.getString("pf_name"),
                        jsonObject.getString("cr_id"), R.mipmap.course1, jsonObject.getString("cr_view_total"), jsonObject.getString("cr_score"),
                        jsonObject.getString("img_url"), jsonObject.getString("cr_class_time"));
                list.add(course);
                // URLS gets one image URL per added course, in the same order, and is emptied
                // together with list on a restart.
                CourseListAdapter.URLS.add(jsonObject.getString("img_url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 向服务发送请求
     *
     * @param map 参数
     * @return 服务器返回的JSON字符串
     */
    public String postRequest(Map<String, Object> map) {
        // SyncHttpClient runs the post on the calling thread and invokes the handler before post
        // returns, so the array slot is set by the time it is read. For the same reason this must
        // be called off the main thread, as both tasks do.
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("uid", User.uid(this));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        // A one-element array, because the anonymous handler can only write through a final
        // reference.
        final String[] finalJsonString = new String[1];
        client.post(this, URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        finalJsonString[0] = new String(bytes);
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    }
                });
        return finalJsonString[0];
    }

    /**
     * ***************本页课程加载更多********************
     */
    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for every pull and dismissed in onPostExecute.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // A pull-up with no further page only changes the footer's release label and loads
            // nothing; a pull-down always reloads.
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
            // Replaces the adapter's rows with the whole list, so a restart and an append both end
            // up showing every loaded course.
            adapter.clear();
            adapter.addAll(list);
            ptListView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }
}
