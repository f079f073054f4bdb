/*
 * Shows the user's paid ("pay") or favourited ("fav") courses in a pull-to-refresh list, choosing
 * the request URL from the "type" argument. Requests go through postRequest, which blocks on a
 * SyncHttpClient and adds appid, appkey and uid to the page value set by getJsonData, so the tasks
 * call it from doInBackground. CourseAsyncTask loads page one from onCreateView and again from
 * each onResume, replacing list and the adapter. LoadDataAsyncTask refreshes or appends pages into
 * that list and notifies the adapter. Tapping a row opens CourseActivity with the course id.
 */
package com.zaldanix.fragment;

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
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.CourseActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.R;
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

public class MineCourseFragment extends Fragment {

    private ListView listView;
    private CourseListAdapter adapter;
    private PullToRefreshListView ptListView;
    /**
     * Replaced with a new ArrayList by each CourseAsyncTask result, and the new adapter is built
     * on that instance, so the pull tasks add to the list the current adapter holds.
     */
    private ArrayList<Course> list = new ArrayList<Course>();
    private ILoadingLayout endlayout;
    /**
     * Page count from the last response; 0 until one arrives, which keeps pull-up from sending a
     * request.
     */
    private int totalPage;
    /**
     * Page number of the last request; getJsonData resets it to 1 on refresh and advances it,
     * capped at totalPage, on pull-up.
     */
    private int page = 1;
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    private CustomProgressDialog progressDialog = null;
    /**
     * Stays null when the type is neither "pay" nor "fav".
     */
    private String URL = null;
    private String typeCourse = null;
    /**
     * Read by postRequest and sent with every request.
     */
    private String uid = "";

    /**
     * Stores the type under "type", which onCreateView reads back to pick the URL.
     */
    public static MineCourseFragment getInstance(String type) {
        MineCourseFragment p = new MineCourseFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_type, container, false);
        typeCourse = getArguments().getString("type");
        uid = User.uid(getActivity());
        // The login screen is started without returning, so loading still proceeds with the empty
        // uid.
        if ("".equals(uid)) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }

        if ("pay".equals(typeCourse)) {
            URL = Config.classpay;
        } else if ("fav".equals(typeCourse)) {
            URL = Config.classfav;
        }

        // Only CourseAsyncTask dismisses this mask; the pull tasks neither show nor dismiss it.
        progressDialog = ToolUntils.mask(getActivity());
        progressDialog.show();
        ptListView = (PullToRefreshListView) view.findViewById(R.id.mine_listView_course);
        listView = ptListView.getRefreshableView();
        new CourseAsyncTask().execute();
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        //设置上拉的时候文字
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // totalPage is 0 until the first response, so an early pull-up sends nothing and
                // only ends the refresh.
                if (page <= totalPage) {
                    new LoadDataAsyncTask(false).execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });
        // The listener is on the inner ListView, and positions are offset by one: tapped position
        // 1 reads list index 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra("courseId", list.get(position - 1).getId());
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing and notifying first removes the old rows from view at once; CourseAsyncTask
        // then swaps in a new list and adapter.
        list.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new CourseAsyncTask().execute();
    }

    class CourseAsyncTask extends AsyncTask<String, Void, List<Course>> {
        @Override
        protected List<Course> doInBackground(String... params) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Course> courses) {
            super.onPostExecute(courses);
            if (getActivity() == null) {
                return;
            }
            // A fresh list object, so the adapter built next holds it and later pull tasks add
            // into it.
            list = new ArrayList<Course>();
            list.addAll(courses);
            adapter = new CourseListAdapter(getActivity(),
                    R.layout.adapter_listview_course, list, listView);
            listView.setAdapter(adapter);
            progressDialog.dismiss();
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, List<Course>> {
        /**
         * Set at construction to the same value passed to execute; true clears list before the
         * fetched page is added.
         */
        private boolean isRefresh;

        public LoadDataAsyncTask(Boolean b) {
            this.isRefresh = b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Course> doInBackground(Boolean... params) {
            List<Course> s = null;
            // For a pull-up at page 3 of 3, no request is sent and only the label changes;
            // onPostExecute then receives null.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
            } else {
                s = getJsonData(params[0]);
            }
            return s;
        }

        @Override
        protected void onPostExecute(List<Course> s) {
            super.onPostExecute(s);
            // Clearing on the main thread keeps list out of reach of the background thread.
            if (isRefresh) {
                list.clear();
            }
            if (s != null) {
                list.addAll(s);
            }
            adapter.notifyDataSetChanged();
            ptListView.onRefreshComplete();
        }
    }


    /**
     * Returns only the newly fetched page. With act true, page resets to 1; otherwise it advances
     * with a cap at totalPage. Each course gets the drawable R.mipmap.course1, while img_url
     * carries the remote picture.
     */
    private List<Course> getJsonData(Boolean act) {
        List<Course> cList = new ArrayList<Course>();
        if (act) {
            page = 1;
        } else {
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page++;
            }
        }
        // Only page is put here; postRequest adds appid, appkey and uid to every request.
        myMap.put("page", page);
        try {
            String jsonString = postRequest(myMap);

            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Read before the rows, so an empty data array still updates the page count.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Course course = new Course(jsonObject.getString("cr_theme"),
                        jsonObject.getString("pf_name"),
                        jsonObject.getString("cr_id"),
                        R.mipmap.course1,
                        jsonObject.getString("cr_view_total"),
                        jsonObject.getString("cr_score"),
                        jsonObject.getString("img_url"),
                        jsonObject.getString("cr_class_time"));
                cList.add(course);
            }
        } catch (JSONException e) {
            // On a parse error the rows parsed so far are still returned, and an empty list comes
            // back when the body is empty.
            e.printStackTrace();
        }
        return cList;
    }

    /**
     * Posts to the URL chosen in onCreateView through a SyncHttpClient, which runs the handler
     * before client.post returns, so the captured body is ready to return right after the call.
     */
    public String postRequest(Map<String, Object> map) {
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("uid", uid);
        // Each map entry is added as an Object value; page arrives here as an Integer.
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        // A one-element array lets the anonymous handler store the body, since it can only write
        // through a final reference.
        final String[] finalJsonString = {""};
        client.post(getActivity(), URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // new String(bytes) decodes the body with the platform default charset.
                finalJsonString[0] = new String(bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
        // Stays "" when onFailure ran, as in HttpUtils.postRequest, so the caller's JSON error path
        // handles it.
        return finalJsonString[0];
    }
}
