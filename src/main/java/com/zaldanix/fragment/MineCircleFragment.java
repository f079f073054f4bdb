/*
 * Lists the circles the signed-in user follows in a pull-to-refresh list, posting page and uid to
 * Config.circlefocus. If uid is empty, onCreateView starts LoginActivity but still builds the
 * view. Only the "focus" page runs CourseAsyncTask, which fetches page one and creates a
 * CircleAdapter backed by the list field. Later pulls run LoadDataAsyncTask: getJsonData returns a
 * fresh list for each page, and the main thread clears or appends it into list before notifying
 * the adapter. Tapping a row opens CircleDetailActivity with the circle's id.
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
import com.zaldanix.adapter.CircleAdapter;
import com.zaldanix.common.Circle;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.zaldanix.CircleDetailActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineCircleFragment extends Fragment {

    /**
     * Value of the "key" argument; only "focus" starts a first load and creates the adapter.
     */
    private String listType;
    private CircleAdapter circleAdapter;
    private ListView mlistview;
    private PullToRefreshListView ptListView;
    /**
     * Backing list the CircleAdapter holds; it changes only in onPostExecute on the main thread,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Circle> list = new ArrayList<Circle>();
    private String uid;
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    private String url_circle = Config.circlelist;
    /**
     * Page number of the last request; getJsonData resets it to 1 on refresh and advances it,
     * capped at totalPage, on pull-up.
     */
    private int page = 1;
    private ILoadingLayout endlayout;
    /**
     * Page count from the last response; 0 until one arrives.
     */
    private int totalPage;
    private CustomProgressDialog progressDialog = null;

    public static MineCircleFragment getInstance(String id) {
        MineCircleFragment p = new MineCircleFragment();
        Bundle b = new Bundle();
        b.putString("key", id);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_circle, container, false);
        listType = getArguments().getString("key");

        uid = User.uid(getActivity());
        // The login screen is started without returning, so the rest of the setup still runs with
        // the empty uid.
        if ("".equals(uid)) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }

        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_mine_circle);
        mlistview = ptListView.getRefreshableView();
        if ("focus".equals(listType)) {
            new CourseAsyncTask().execute();
        }

        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only the "focus" page has a first load and so an adapter; any other page only
                // ends the refresh.
                if (circleAdapter != null) {
                    new LoadDataAsyncTask(true).execute(true);
                } else {
                    ptListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Because totalPage stays 0 until a response arrives, a pull-up before the first
                // load only ends the refresh.
                if (page <= totalPage) {
                    new LoadDataAsyncTask(false).execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });

        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapped positions are offset by one from list indices: position 1 reads list
                // index 0.
                Circle circle = list.get(position - 1);
                Intent intent = new Intent(getActivity(), CircleDetailActivity.class);
                intent.putExtra("ccid", circle.getId());
                startActivity(intent);
            }
        });
        return view;
    }

    class CourseAsyncTask extends AsyncTask<String, Void, List<Circle>> {
        @Override
        protected List<Circle> doInBackground(String... params) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Circle> actives) {
            super.onPostExecute(actives);
            if (getActivity() == null) {
                return;
            }
            // Rows go into list, which the new adapter then holds, so later notifyDataSetChanged
            // calls see every change made to list.
            list.addAll(actives);
            circleAdapter = new CircleAdapter(getActivity(),
                    R.layout.adapter_listview_circle, list, mlistview);
            ptListView.setAdapter(circleAdapter);
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, List<Circle>> {

        /**
         * Set at construction to the same value passed to execute; true clears list before the
         * fetched page is added.
         */
        private Boolean isRefresh;

        public LoadDataAsyncTask(Boolean b) {
            this.isRefresh = b;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Circle> doInBackground(Boolean... params) {
            List<Circle> s = null;
            // On the last page a pull-up returns null, so onPostExecute adds nothing and only
            // notifies the adapter and ends the refresh.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
            } else {
                s = getJsonData(params[0]);
            }
            return s;
        }

        @Override
        protected void onPostExecute(List<Circle> s) {
            super.onPostExecute(s);
            // Clearing here rather than in getJsonData means list is only ever changed on the main
            // thread.
            if (isRefresh) {
                list.clear();
            }
            if (s != null) {
                list.addAll(s);
            }
            circleAdapter.notifyDataSetChanged();
            ptListView.onRefreshComplete();
        }
    }


    /**
     * Builds a new list on each call instead of touching the list field. With act true, page
     * resets to 1; otherwise it advances with a cap: page 2 of 5 becomes 3, and page 5 of 5 stays
     * 5.
     */
    private List<Circle> getJsonData(Boolean act) {
        List<Circle> cList = new ArrayList<Circle>();
        if (act) {
            page = 1;
        } else {
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page++;
            }
        }
        myMap.put("page", page);
        myMap.put("uid", uid);
        try {
            String jsonString = HttpUtils.postRequest(Config.circlefocus, myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Read before the rows, so an empty data array still updates the page count.
            totalPage = jsonObject.getInt("totalPage");

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Circle circle = new Circle(jsonObject.getString("ccid"),
                        jsonObject.getString("cc_img"),
                        jsonObject.getString("cc_name"),
                        jsonObject.getString("cc_topics"),
                        jsonObject.getString("cc_members"));
                cList.add(circle);
            }

        } catch (JSONException e) {
            // On a parse error the rows parsed so far are still returned, and an empty list comes
            // back if the body was not JSON at all.
            e.printStackTrace();
        }
        return cList;
    }
}
