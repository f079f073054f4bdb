/*
 * Lists the professors the user follows, page by page, in a pull-to-refresh list; tapping a row
 * opens ProfessorDetailActivity. Each load runs getJsonData on an AsyncTask worker, which posts
 * uid and page from myMap and turns the data array into Professor objects. onResume clears the
 * list and runs InitAsyncTask, which loads page one and builds a new adapter. Pull-down reloads
 * page one and pull-up appends the next page. The tasks share page and totalPage, which decide
 * when paging stops.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.ProfessorAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Professor;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineProfessorActivity extends Activity {

    /**
     * Taken from the last response; it stays 0 until the first load returns.
     */
    private int totalPage;
    private int page = 1;
    private PullToRefreshListView ptListView;
    private ILoadingLayout endlayout;
    private ArrayList<Professor> list = new ArrayList<>();
    private ListView listView;
    private ProfessorAdapter adapter;
    /**
     * Request parameters reused by every load: uid is set once, and page is overwritten before
     * each post.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();


    private CustomProgressDialog progressDialog = null;
    private String URL = Config.mineprofocus;

    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_professor);

        progressDialog = ToolUntils.mask(this);
        progressDialog.show();

        uid = User.uid(this);
        myMap.put("uid", uid);

        ptListView = (PullToRefreshListView) findViewById(R.id.listView_professor);
        listView = ptListView.getRefreshableView();
        // BOTH enables pull-down refresh and pull-up loading. endlayout is the footer's loading
        // layout, whose labels show the paging state.
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");

        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                page = 1;
                new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Skips the request once the page counter has passed totalPage, and then ends the
                // refresh here.
                if (page <= totalPage) {
                    new LoadDataAsyncTask(false).execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });
        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MineProfessorActivity.this, ProfessorDetailActivity.class);
                // Row positions are one past list indices, so a tap at position 1 reads
                // list.get(0).
                intent.putExtra("pf_id", list.get(i - 1).getId());
                startActivity(intent);
            }
        });

        // 返回上一页
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the reload so that returning to the screen does not duplicate rows.
        list.clear();
        // The shown adapter holds this list, so it is told at once, before the next layout or tap.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new InitAsyncTask().execute();
    }


    /**
     * With act true, loading restarts at page 1; otherwise page advances by one but never past
     * totalPage. With totalPage 3 and page 2, a pull-up loads page 3, while from page 3 it would
     * stay at 3.
     */
    private List<Professor> getJsonData(Boolean act) {

        List<Professor> pList = new ArrayList<>();
        if (act){
            page =1;
        } else if (page>=totalPage) {
            page = totalPage;
        }else{
            page++;
        }

        // page goes into the request params only after the adjustment above.
        myMap.put("page", page);
        try {

            String jsonString = HttpUtils.postRequest(URL, myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            Log.d("haha", jsonObject + "");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Refreshed from each response, so later pull-up checks use the newest page count.
            totalPage = jsonObject.getInt("totalPage");

            // Each entry needs head_url, service_arr, pf_id, pf_name and field_str. A missing key
            // stops parsing at that entry, but entries already added are still returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String header_url = jsonObject.getString("head_url");

                ArrayList<Integer> service_arr = new ArrayList<>();
                JSONArray arr = jsonObject.getJSONArray("service_arr");
                for (int j = 0; j < arr.length(); j++) {
                    service_arr.add(arr.getInt(j));
                }
                Professor professor = new Professor(jsonObject.getString("pf_id"),
                        jsonObject.getString("pf_name"),
                        jsonObject.getString("field_str"), header_url, "", service_arr);
                pList.add(professor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed request (HttpUtils answers "") also lands here; the user is told, and this runs
            // on the worker thread, so the toast is shown from the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MineProfessorActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return pList;
    }

    /**
     * isRefresh decides in onPostExecute whether the shown rows are replaced or appended to. The
     * execute argument separately decides in doInBackground whether to restart at page one.
     */
    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, List<Professor>> {

        private Boolean isRefresh;

        public LoadDataAsyncTask(Boolean refresh) {
            isRefresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared mask that onCreate created; onPostExecute dismisses it.
            progressDialog.show();
        }

        @Override
        protected List<Professor> doInBackground(Boolean... params) {
            List<Professor> list;
            // On the last page a pull-up makes no request. It returns null and sets the footer's
            // release label; for example, with totalPage 3 and page 3 nothing is fetched.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
                list = null;
            } else {
                list = getJsonData(params[0]);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Professor> result) {
            super.onPostExecute(result);
            if (isRefresh) {
                // This list is the activity's field, the one the adapter shows, not the local
                // variable in doInBackground.
                list.clear();
            }
            if (result!= null) {
                list.addAll(result);
            }
            adapter.notifyDataSetChanged();
            ptListView.onRefreshComplete();

            progressDialog.dismiss();
        }
    }

    class InitAsyncTask extends AsyncTask<Void, Void, List<Professor>> {

        @Override
        protected List<Professor> doInBackground(Void... params) {
            // Always loads page one, which resets page.
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Professor> professors) {
            super.onPostExecute(professors);
            // Appends to the list that onResume emptied, then hands it to a new adapter each time
            // the screen resumes.
            list.addAll(professors);
            adapter = new ProfessorAdapter(MineProfessorActivity.this, R.layout.adapter_listview_professor, list, listView);
            ptListView.setAdapter(adapter);
            progressDialog.dismiss();
        }
    }
}
