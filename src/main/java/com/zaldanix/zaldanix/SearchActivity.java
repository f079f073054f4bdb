/*
 * Searches courses by a typed query and lists the results page by page, with pull-down refresh and
 * pull-up loading. The search button stores the query in myMap and starts CourseAsyncTask, and the
 * pull gestures start LoadDataAsyncTask. Both tasks call getJsonData on a worker thread.
 * getJsonData sets the page in myMap, posts the map through postRequest, and appends the parsed
 * courses to list and their image URLs to CourseListAdapter.URLS. The main thread then shows list
 * through the adapter, and tapping a row opens CourseActivity with that course's id.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CourseListAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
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

public class SearchActivity extends Activity {

    private ListView listView;
    private CourseListAdapter adapter;
    private PullToRefreshListView ptListView;
    private ILoadingLayout endlayout;
    /**
     * Results gathered across loaded pages: cleared on a search or pull-down, extended on pull-up.
     * It is written on worker threads and read on the main thread in onPostExecute and in item
     * clicks.
     */
    private ArrayList<Course> list = new ArrayList<>();
    /**
     * Number of the last requested page, starting at 1.
     */
    private int page = 1;
    /**
     * Request fields sent beside the credentials: q from the search box and page from getJsonData.
     * The main thread writes q and worker threads write page.
     */
    private Map<String,Object> myMap= new ConcurrentHashMap<String, Object>();
    private CustomProgressDialog progressDialog = null;
    private String URL = Config.classsearch;
    /**
     * Page count from the latest response. It is 0 until the first response arrives.
     */
    private int totalPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        progressDialog = ToolUntils.mask(SearchActivity.this);
        ImageView imageView = (ImageView) findViewById(R.id.id_search);
        final EditText editText = (EditText) findViewById(R.id.id_query);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String q = editText.getText().toString();
                // An empty query shows a toast and sends no request.
                if ("".equals(q)){
                    Toast.makeText(SearchActivity.this,"请输入搜索内容",Toast.LENGTH_SHORT).show();
                }else {
                    myMap.put("q",q);
                    new CourseAsyncTask().execute();
                }
            }
        });
        ptListView = (PullToRefreshListView) findViewById(R.id.listView_course);
        listView = ptListView.getRefreshableView();
        // BOTH enables the pull-down and the pull-up gestures on the same list.
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Proxy for the end loading layout only (false for start, true for end), so these labels
        // apply to the pull-up footer.
        endlayout = ptListView.getLoadingLayoutProxy(false,true);
        endlayout.setPullLabel("上拉加载更多...");

        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloads page 1 of whatever query myMap holds. Before any search it holds no q,
                // so the request carries only the credentials and the page.
                new LoadDataAsyncTask().execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // totalPage is 0 until a search response sets it, so pull-up loads nothing before
                // the first search and only ends the refresh.
                if (page <= totalPage){
                    new LoadDataAsyncTask().execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this,CourseActivity.class);
                // The click position is one more than the list index: position 1 opens
                // list.get(0).
                intent.putExtra("courseId",list.get(position-1).getId());
                startActivity(intent);
            }
        });
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.finish();
            }
        });
    }


    /**
     * 获取分页数据
     *
     * @return 课程列表
     */

    private List<Course> getJsonData(Boolean act) {

        // With act true, the page restarts at 1 and both list and URLS are cleared so they stay
        // index-aligned. Otherwise the page grows by one, capped at totalPage. With totalPage 3,
        // successive false calls move page from 1 to 2 to 3, and a further call keeps 3.
        if (act) {
            list.clear();
            CourseListAdapter.URLS.clear();
            page = 1;
        } else if (page >= totalPage){
            page = totalPage;
        }else {
            page ++;
        }

        myMap.put("page",page);

        try {

            String jsonString = postRequest(myMap);
            // A failed request returns list unchanged. After a refresh that list has already been
            // cleared, so it comes back empty.
            if (jsonString == null) {
                return list;
            }

            JSONObject jsonObject = new JSONObject(jsonString);

            JSONArray jsonArray = jsonObject.getJSONArray("data");

            Log.d("data123",""+jsonArray);
            // Updated on every parsed response and read by the pull-up handler to decide whether
            // to load more.
            totalPage = jsonObject.getInt("totalPage");

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Course course = new Course(jsonObject.getString("cr_theme"),
                        jsonObject.getString("pf_name"), jsonObject.getString("cr_id"),
                        R.mipmap.course1, jsonObject.getString("cr_view_total"),
                        jsonObject.getString("cr_score"), jsonObject.getString("img_url"),
                        jsonObject.getString("cr_class_time"));
                list.add(course);
                // Appended in the same order as list, so URLS index i holds the image of course i.
                CourseListAdapter.URLS.add(jsonObject.getString("img_url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String postRequest(Map<String, Object> map) {

        // SyncHttpClient runs the request and its handler on the calling thread before post
        // returns, which is why the result can be read right after the call. It therefore has to
        // run off the main thread, as it does inside both AsyncTasks.
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);

        // Map entries are added after the credentials, so q and page travel with appid and appkey.
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());

        }
        // A one-element array lets the anonymous handler store the body. It stays null when the
        // request fails, since onFailure does nothing.
        final String[] finalJsonString = new String[1];
        client.post(SearchActivity.this, URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                finalJsonString[0] = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
        return finalJsonString[0];
    }

    /**
     * 数据异步加载
     */
    class CourseAsyncTask extends AsyncTask<String, Void, List<Course>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected List<Course> doInBackground(String... params) {
            // A new search always starts from page 1 and replaces the previous results.
            return getJsonData(true);
        }


        @Override
        protected void onPostExecute(List<Course> courses) {
            super.onPostExecute(courses);

            // The adapter holds a copy, so the ListView sees rows change only on the main thread.
            adapter = new CourseListAdapter(SearchActivity.this, R.layout.adapter_listview_course, new ArrayList<Course>(courses), listView);
            ptListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

        public LoadDataAsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // On the last page, a pull-up sends no request and only changes the release label.
            // With page 3 of 3 and params[0] false, nothing is loaded and onPostExecute refills
            // the adapter with the unchanged list.
            if (page >= totalPage && !params[0]){
                endlayout.setReleaseLabel("没有了");
            }else {
                getJsonData(params[0]);
            }
            // The result is ignored: onPostExecute reads list directly.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Before the first search there is no adapter to fill.
            if (adapter != null) {
                adapter.clear();
                adapter.addAll(list);
            }
            // Ends the refresh animation for both gestures, whether or not data was loaded.
            ptListView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }
}
