/*
 * Builds the discovery tab from one POST response: a banner sized to the screen width, a grid of
 * hot courses, a grid of live courses and a list of recommended courses. InitAsyncTask runs once
 * when the view is created and again on each pull-down. Its doInBackground calls getData, whose
 * SyncHttpClient blocks the worker thread while the handler stores the response's "data" object in
 * the shared jsonObject field. onPostExecute then passes that object to setData on the main
 * thread, which refills the three lists, rebuilds the adapters and sizes the ListView. Item clicks
 * read the list behind each view and open CourseActivity with a courseId, while the "more" labels
 * and the search icon open other screens.
 */
package com.zaldanix.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldanix.adapter.CourseGridAdapter;
import com.zaldanix.adapter.CourseListAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.MyImageView;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.CourseActivity;
import com.zaldanix.zaldanix.CourseTypeActivity;
import com.zaldanix.zaldanix.R;
import com.zaldanix.zaldanix.SearchActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发现页面
 *
 */
public class FindaFragment extends Fragment {
    /**
     * CourseGridView shows list (hot), FindGridView shows list_live and listView shows list_recom;
     * each click listener indexes its own list by position, so a list and the adapter built from
     * it must hold the same items in the same order.
     */
    private GridView CourseGridView;
    private GridView FindGridView;
    private ArrayList<Course> list = new ArrayList<>();
    private ArrayList<Course> list_live = new ArrayList<>();
    private ArrayList<Course> list_recom = new ArrayList<>();
    private CourseGridAdapter adapter;
    private CourseGridAdapter adapter_live;
    private CourseListAdapter courseListAdapter;
    private ListView listView;
    /**
     * Last "data" object from a successful response, written by getData's handler on the worker
     * thread and returned by getData; a failed request leaves it unchanged.
     */
    private JSONObject jsonObject;
    private MyImageView myImageView;
    private PullToRefreshScrollView scrollView;
    /**
     * listView's own params, kept so setData can set the height to the measured total of all rows.
     */
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Created in onCreateView before the first task starts, since onPreExecute shows or dismisses
     * it; onPostExecute dismisses it at the end of every run.
     */
    private CustomProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_find, container, false);

        // Must exist before the task below is started, because onPreExecute uses it straight away.
        progressDialog = ToolUntils.mask(getActivity());

        myImageView = (MyImageView) view.findViewById(R.id.id_find_banner);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        // Banner height is the width divided by 1.77 and rounded down, e.g. a 1080 px wide screen
        // gives floor(610.17) = 610 px.
        int mheight = (int) Math.floor(mScreenWidth / 1.77);
        ViewGroup.LayoutParams params = myImageView.getLayoutParams();
        params.height = mheight;
        myImageView.setLayoutParams(params);

        // scrollView is bound before the task starts because onPostExecute calls onRefreshComplete
        // on it; the grids and list bound after the start are still ready in time, since
        // onPostExecute runs on the main thread only after onCreateView has returned.
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.id_scroll);
        // 从网络获取数据
        new InitAsyncTask().execute();

        // 绑定控件
        CourseGridView = (GridView) view.findViewById(R.id.id_hot_gridView);
        FindGridView = (GridView) view.findViewById(R.id.id_find_gridView);
        listView = (ListView) view.findViewById(R.id.id_find_listView);// 动态设置listView的高度
        // Only the width is set here; setData sets the height once the rows exist.
        layoutParams = listView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // setData empties the lists before appending, so a pull does not duplicate courses.
                InitAsyncTask init = new InitAsyncTask();
                init.execute();
            }

            // With an empty body, a pull-up starts no request.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        // position indexes list_recom, the same list the CourseListAdapter was built on.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra("courseId",
                        list_recom.get(position).getId());
                startActivity(intent);
            }
        });

        CourseGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 热门推荐监听
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(),
                        CourseActivity.class);
                intent.putExtra("courseId",
                        list.get(position).getId());
                startActivity(intent);
            }
        });

        FindGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 直播推荐监听
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(),
                        CourseActivity.class);
                intent.putExtra("courseId",
                        list_live.get(position).getId());
                startActivity(intent);
            }
        });

        // Each label opens CourseTypeActivity with a "type" of "hot", "live" or "recom", one per
        // section of this tab.
        TextView hotBtn = (TextView) view.findViewById(R.id.id_hot_more);
        TextView liveBtn = (TextView) view.findViewById(R.id.id_live_more);
        TextView recomBtn = (TextView) view.findViewById(R.id.id_recom_more);

        hotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CourseTypeActivity.class);
                intent.putExtra("type", "hot");
                startActivity(intent);
            }
        });

        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CourseTypeActivity.class);
                intent.putExtra("type", "live");
                startActivity(intent);
            }
        });

        recomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CourseTypeActivity.class);
                intent.putExtra("type", "recom");
                startActivity(intent);
            }
        });

        ImageView search = (ImageView) view.findViewById(R.id.id_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // Tells SearchActivity it was opened from this tab.
                intent.putExtra("prev", "find");
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * 向服务器请求所有数据
     *
     * @return JSONObject对象
     */
    private JSONObject getData() {
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        // Config.appid and Config.appkey are the only parameters sent to Config.findpic.
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);

        client.post(Config.findpic, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // setData reads the keys pic_url, classHot, classLive and classRecom from this
                    // object.
                    jsonObject = response.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.dismiss();
                // This runs on the background thread, so the toast is shown from the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "网络连接超时", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // On a failure or a missing "data" key this returns the field's earlier value: null on the
        // first load, so nothing is drawn, or the previous response, which setData then draws
        // again.
        return jsonObject;
    }

    /**
     * 设置数据
     *
     * @param jsonObject JSONObject对象
     */
    private void setData(JSONObject jsonObject) {
        // A missing key anywhere aborts the rest of this method. The lists may then be partly
        // filled while the adapters and the list height are left as they were.
        // The lists back the shown views, so they are emptied here on the main thread. The static
        // URLS is cleared together with list_recom so the two stay the same length and order.
        try {
            CourseListAdapter.URLS.clear();
            list_live.clear();
            list.clear();
            list_recom.clear();
            // The banner URL is nested: data.pic_url.pic_url.
            JSONObject jsonObjecttemp = jsonObject.getJSONObject("pic_url");
            String pic = jsonObjecttemp.getString("pic_url");
            myImageView.SetImageForHttp(pic);
            // All three arrays build each Course from the same seven string keys plus the local
            // image R.mipmap.course1.
            JSONArray arr = jsonObject.getJSONArray("classHot");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject hotjsonObject = arr.getJSONObject(i);
                Course course = new Course(
                        hotjsonObject.getString("cr_theme"),
                        hotjsonObject.getString("pf_name"),
                        hotjsonObject.getString("cr_id"),
                        R.mipmap.course1,
                        hotjsonObject.getString("cr_view_total"),
                        hotjsonObject.getString("cr_score"),
                        hotjsonObject.getString("img_url"),
                        hotjsonObject.getString("cr_class_time"));
                list.add(course);
            }

            JSONArray arrc = jsonObject.getJSONArray("classLive");
            // An empty live array hides the live grid (the loop below then adds nothing), and a
            // later non-empty one shows it again.
            if (arrc.length() == 0) {
                FindGridView.setVisibility(View.GONE);
            } else {
                FindGridView.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < arrc.length(); i++) {
                JSONObject livejsonObject = arrc.getJSONObject(i);

                Course course = new Course(
                        livejsonObject.getString("cr_theme"),
                        livejsonObject.getString("pf_name"),
                        livejsonObject.getString("cr_id"),
                        R.mipmap.course1,
                        livejsonObject.getString("cr_view_total"),
                        livejsonObject.getString("cr_score"),
                        livejsonObject.getString("img_url"),
                        livejsonObject.getString("cr_class_time"));
                list_live.add(course);
            }

            JSONArray arrRecom = jsonObject.getJSONArray("classRecom");
            for (int i = 0; i < arrRecom.length(); i++) {
                JSONObject recomjsonObject = arrRecom.getJSONObject(i);

                Course course = new Course(
                        recomjsonObject.getString("cr_theme"),
                        recomjsonObject.getString("pf_name"),
                        recomjsonObject.getString("cr_id"),
                        R.mipmap.course1,
                        recomjsonObject.getString("cr_view_total"),
                        recomjsonObject.getString("cr_score"),
                        recomjsonObject.getString("img_url"),
                        recomjsonObject.getString("cr_class_time"));
                list_recom.add(course);
                CourseListAdapter.URLS.add(recomjsonObject.getString("img_url"));
            }

            // New adapters are made on every call and replace the old ones on the views.
            adapter_live = new CourseGridAdapter(getActivity(),
                    R.layout.adapter_course, list_live);
            adapter = new CourseGridAdapter(getActivity(),
                    R.layout.adapter_course, list);

            // Unlike the grid adapters, this one is also given the ListView itself.
            courseListAdapter = new CourseListAdapter(getActivity(),
                    R.layout.adapter_listview_course, list_recom, listView);

            CourseGridView.setAdapter(adapter);
            FindGridView.setAdapter(adapter_live);
            listView.setAdapter(courseListAdapter);

            // The height becomes the sum of every row's measured height, e.g. three rows of 200 px
            // give 600 px; dividers and padding are not added. measure(0, 0) passes unspecified
            // specs, so each row reports the size it wants.
            ListAdapter listAdapter = listView.getAdapter();
            // The adapter was set just above, so this is non-null on this path.
            if (listAdapter != null) {
                int totalHeight = 0;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
                layoutParams.height = totalHeight;
                listView.setLayoutParams(layoutParams);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步获取网络数据，初始化数据
     */
    class InitAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline, the toast is shown but the task is not cancelled, so the request is
            // still attempted in doInBackground.
            if (ToolUntils.isNetworkConnected(getActivity())) {
                progressDialog.show();
            } else {
                Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs on the worker thread and blocks there until getData's request ends.
            return getData();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // After the fragment has left its activity there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
            // 请求失败时没有数据
            if (jsonObject != null) {
                setData(jsonObject);
            }
            // Ends the pull indicator on every run that gets past the activity check, including
            // the first load and runs with no data.
            scrollView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }
}
