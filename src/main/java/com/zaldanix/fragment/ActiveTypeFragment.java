/*
 * Shows a paged list of activities for the category given by the "key" argument, with a search
 * box. The first load and each search run CourseAsyncTask, which fetches page 1 and builds a new
 * adapter from a copy of the shared list. Pull-down refresh and pull-up loading run
 * LoadDataAsyncTask, which shows the mask, calls getJsonData in the background and refills the
 * adapter from the whole list. getJsonData keeps list, page, totalPage and the static
 * ActiveAdapter.URLS in sync, and tapping a row opens ActiveDetailActivity for that activity.
 */
package com.zaldanix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.ActiveAdapter;
import com.zaldanix.common.Active;
import com.zaldanix.common.Config;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.ActiveDetailActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveTypeFragment extends Fragment {
    private String activeType;
    private PullToRefreshListView ptListView;
    private ArrayList<Active> list;
    private ActiveAdapter activeAdapter;
    private ListView mlistview;
    /**
     * Request parameters reused by every request. "q" is never removed once set, so after a search
     * all later refreshes and pages stay filtered by it.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    /**
     * The last page requested, starting at 1 from the constructor.
     */
    private int page;
    /**
     * Set from each response's "totalPage"; stays 0 until the first response, so an early pull-up
     * only ends the refresh.
     */
    private int totalPage;
    private String url_active = Config.activity;
    private ILoadingLayout endlayout;
    private EditText editText;
    private CustomProgressDialog progressDialog = null;

    public static ActiveTypeFragment getInstance(String key) {
        ActiveTypeFragment sf = new ActiveTypeFragment();
        Bundle b = new Bundle();
        b.putString("key", key);
        sf.setArguments(b);
        return sf;
    }

    public ActiveTypeFragment() {
        this.list = new ArrayList<Active>();
        this.page = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_hot, container, false);
        editText = (EditText) view.findViewById(R.id.id_query);
        // 设置监听事件
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 如果返回false,即未处理,键盘将隐藏
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEND) {
                    String query = v.getText().toString();
                    // An empty query shows a toast and sends no request, so any earlier "q" stays
                    // in effect.
                    if ("".equals(query)) {
                        Toast.makeText(getActivity(), "请输入要搜索的关键词", Toast.LENGTH_SHORT).show();
                    } else {
                        myMap.put("q", query);
                        // 清空焦点，否则软键盘不消失
                        v.clearFocus();
                        // 隐藏软键盘
                        ToolUntils.closeBoard(getActivity());

                        // Restarts from page 1 with a fresh adapter; the mask is not shown for a
                        // search, but onPostExecute still calls dismiss.
                        new CourseAsyncTask().execute();
                    }
                }
                // 默认关闭键盘,如等于true,表示已处理,键盘仍然存在
                return false;
            }
        });
        activeType = getArguments().getString("key");
        progressDialog = ToolUntils.mask(getActivity());
        // Dismissed by the first task's onPostExecute.
        progressDialog.show();
        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_active);
        mlistview = ptListView.getRefreshableView();
        new CourseAsyncTask().execute();
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new LoadDataAsyncTask().execute(new Boolean[]{true});
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载更多
                if (page <= totalPage) {
                    new LoadDataAsyncTask().execute(new Boolean[]{false});
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });
        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one for the pull-to-refresh header row, so position 1
                // is list index 0.
                Active ac = list.get(position - 1);
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                intent.putExtra("acid", ac.getId());
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * 请求一页活动数据
     */
    private List<Active> getJsonData(Boolean act) {
        // 判断是刷新还是加载,若为刷新,根据tag清除list中的值
        if (act) {
            // Refresh: clears the rows and their image URLs together and restarts at page 1.
            list.clear();
            ActiveAdapter.URLS.clear();
            page = 1;
        } else {
            // Loading more moves to the next page, capped at totalPage: page 2 of 4 becomes 3, and
            // page 4 of 4 stays 4.
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page = page + 1;
            }
        }
        myMap.put("page", page);
        myMap.put("key", activeType);
        try {
            String postRequest = HttpUtils.postRequest(url_active, myMap);
            JSONObject jsonObject = new JSONObject(postRequest);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Read before the loop, so a bad item still leaves totalPage updated. Items added
            // before a JSONException stay in list, which is returned as is.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // The location is city followed directly by area, with no separator; the last
                // constructor argument is always empty here.
                Active active = new Active(jsonObject.getString("acid"), jsonObject.getString("ac_img"), jsonObject.getString("ac_cost"),
                        jsonObject.getString("ac_name"), jsonObject.getString("city") + jsonObject.getString("area"),
                        jsonObject.getString("ac_time"), "");
                list.add(active);
                // Filled in step with list, so URLS.get(i) is the image of active i.
                ActiveAdapter.URLS.add(jsonObject.getString("ac_img"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the shared list itself, which is why CourseAsyncTask gives the adapter a copy.
        return list;
    }

    // 搜索异步
    class CourseAsyncTask extends AsyncTask<String, Void, List<Active>> {

        @Override
        // 由后台线程运行
        protected List<Active> doInBackground(String... params) {
            return getJsonData(true);
        }

        // 由主线程运行
        @Override
        protected void onPostExecute(List<Active> data) {
            super.onPostExecute(data);
            // If the fragment has been detached, nothing is bound and the mask is left as it is.
            if (getActivity() == null) {
                return;
            }
            // The adapter holds a copy, so the ListView sees rows change only on the main thread.
            activeAdapter = new ActiveAdapter(getActivity(), R.layout.adapter_listview_active, new ArrayList<Active>(data), mlistview);
            ptListView.setAdapter(activeAdapter);
            progressDialog.dismiss();
        }

    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

        public LoadDataAsyncTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The mask covers each pull and is dismissed in onPostExecute.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // Loading more when page already equals totalPage sends no request and only changes
            // the end label; the rows are still re-synced afterwards.
            if (page >= totalPage && !params[0]) {
                // 滚到结尾
                endlayout.setReleaseLabel("没有了");
            } else {
                getJsonData(params[0]);
            }
            return "";
        }

        // 由主线程运行
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Replaces every row instead of appending, because list holds all pages fetched since
            // the last refresh.
            activeAdapter.clear();
            activeAdapter.addAll(list);
            ptListView.onRefreshComplete();
            progressDialog.dismiss();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

}
