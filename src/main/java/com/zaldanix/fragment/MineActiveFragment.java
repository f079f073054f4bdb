/*
 * Lists the signed-in user's activities in a pull-to-refresh list, fetching pages from
 * Config.mineactivity by posting the page number and uid. When the "key" argument is "apply",
 * onCreateView shows a progress mask and starts CourseAsyncTask, which fetches page one and builds
 * the ActiveAdapter. After that, pull-down and pull-up run LoadDataAsyncTask, which refreshes or
 * appends through getJsonData and then refills the adapter from the list field. getJsonData runs
 * on background threads and updates page, totalPage, list and ActiveAdapter.URLS. The item click
 * handler reads the same list to open ActiveDetailActivity with the tapped activity's id.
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
import com.zaldanix.adapter.ActiveAdapter;
import com.zaldanix.common.Active;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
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

public class MineActiveFragment extends Fragment {

    /**
     * Value of the "key" argument; only "apply" starts a first load, and so only that page ever
     * gets an adapter.
     */
    private String activeType;
    private ActiveAdapter activeAdapter;
    private ListView mlistview;
    private PullToRefreshListView ptListView;
    /**
     * Filled by getJsonData on a background thread and read by the click handler to map a tapped
     * row to its id.
     */
    private ArrayList<Active> list = new ArrayList<Active>();
    private String uid;
    /**
     * Reused request body; getJsonData overwrites page and uid before each post.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    private String url_active = Config.mineactivity;
    /**
     * Page number of the last request, starting at 1; getJsonData resets it to 1 on refresh and
     * otherwise advances it, never past totalPage.
     */
    private int page = 1;
    private ILoadingLayout endlayout;
    /**
     * Page count from the last response; it is 0 until a response arrives, which keeps pull-up
     * from starting a load.
     */
    private int totalPage;
    private CustomProgressDialog progressDialog = null;

    /**
     * Stores id under "key" in the arguments, where onCreateView reads it back as activeType.
     */
    public static MineActiveFragment getInstance(String id) {
        MineActiveFragment p = new MineActiveFragment();
        Bundle b = new Bundle();
        b.putString("key", id);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_active, container, false);
        activeType = getArguments().getString("key");
        uid = User.uid(getActivity());
        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_mine_active);
        mlistview = ptListView.getRefreshableView();
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Proxy for the end (bottom) loading layout only, so the labels set on it apply to pull-up
        // and not to pull-down.
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only the "apply" page has a first load, mask and adapter; any other page only
                // ends the refresh.
                if (activeAdapter != null) {
                    new LoadDataAsyncTask().execute(true);
                } else {
                    ptListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // totalPage is 0 until the first response arrives, so pulling up before then
                // starts no task and only ends the refresh.
                if (page <= totalPage) {
                    new LoadDataAsyncTask().execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });

        if ("apply".equals(activeType)) {
            progressDialog = ToolUntils.mask(getActivity());
            progressDialog.show();
            new CourseAsyncTask().execute();
        }
        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapped positions are offset by one from list indices here: position 1 reads list
                // index 0.
                Active ac = list.get(position - 1);
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                intent.putExtra("acid", ac.getId());
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * First load. getJsonData returns the list field itself; the adapter gets a copy, so the
     * ListView sees rows change only on the main thread.
     */
    class CourseAsyncTask extends AsyncTask<String, Void, List<Active>> {
        @Override
        protected List<Active> doInBackground(String... params) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Active> actives) {
            super.onPostExecute(actives);
            if (getActivity() == null) {
                return;
            }
            activeAdapter = new ActiveAdapter(getActivity(),
                    R.layout.adapter_active_hot, new ArrayList<Active>(actives), mlistview);
            ptListView.setAdapter(activeAdapter);
            // progressDialog is set here because this task only starts from the "apply" branch
            // that creates the mask.
            progressDialog.dismiss();
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {
        public LoadDataAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the mask created for the first load, so a pull shows the same dialog that
            // onPostExecute dismisses.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // A pull-up on the last page, e.g. page 3 with totalPage 3, sends no request and only
            // changes the release label; a refresh (params[0] true) always fetches.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
            } else {
                // The return value is ignored because getJsonData fills the list field directly.
                getJsonData(params[0]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Replaces every adapter row with the current list, so an append shows old and new
            // rows together and a refresh shows only page one.
            activeAdapter.clear();
            activeAdapter.addAll(list);
            ptListView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }


    /**
     * With act true, clears list and the shared ActiveAdapter.URLS and resets to page 1; with
     * false, moves to the next page, capped at totalPage. Parsed rows are appended to list and
     * their picture URLs to URLS in the same order, so index i matches in both.
     */
    private List<Active> getJsonData(Boolean act) {
        if (act) {
            list.clear();
            ActiveAdapter.URLS.clear();
            page = 1;
        } else {
            if (page >= totalPage) {
                // Holds page at the last page: page 4 with totalPage 4 stays 4.
                page = totalPage;
            } else {
                page++;
            }
        }
        myMap.put("page", page);
        myMap.put("uid", uid);
        try {
            String jsonString = HttpUtils.postRequest(url_active, myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // totalPage is read before the rows, so a response with an empty data array still
            // updates the page count.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // Only id, picture URL, name and add time come from the response; the other
                // constructor arguments are empty strings.
                Active active = new Active(jsonObject.getString("acid"),
                        jsonObject.getString("ac_picurl"), "",
                        jsonObject.getString("ac_name"), "",
                        jsonObject.getString("add_time"), "");
                list.add(active);
                ActiveAdapter.URLS.add(jsonObject.getString("ac_picurl"));
            }

        } catch (JSONException e) {
            // A parse failure leaves the rows added before it in list and returns the list as it
            // stands.
            e.printStackTrace();
        }
        return list;
    }
}
