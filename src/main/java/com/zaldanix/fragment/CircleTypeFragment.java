/*
 * Shows a searchable, pull-to-refresh list of circles of one type, posting request parameters held
 * in myMap to the list endpoint. CourseAsyncTask loads page 1 and installs a new adapter over the
 * list field. LoadDataAsyncTask handles pulls: a pull down reloads page 1 and clears the list, and
 * a pull up appends the next page. Both tasks fetch through getJsonData on a worker thread, which
 * moves page and updates totalPage. The progress dialog shown at creation is closed by
 * CourseAsyncTask.
 */
package com.zaldanix.fragment;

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
import com.zaldanix.adapter.CircleAdapter;
import com.zaldanix.common.Circle;
import com.zaldanix.common.Config;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.CircleDetailActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list of circles, loaded page by page from Config.circlelist. circleType comes from the "key"
 * argument and is sent with every request.
 */
public  class CircleTypeFragment extends Fragment {

    private CircleAdapter circleAdapter;
    private String circleType ;           //判断页面的类型：热门或者附近
    private EditText editText;
    private PullToRefreshListView ptListView;
    private ILoadingLayout endlayout;
    private ArrayList<Circle> list = new ArrayList<>();
    private ListView mlistview;
    /**
     * Request parameters reused across requests: page and key are overwritten each time, but a "q"
     * entry, once put, stays for every later load, pulls included. ConcurrentHashMap rejects null
     * values, so the "key" argument must be present.
     */
    private Map<String,Object> myMap = new ConcurrentHashMap<>();
    private String url_circle = Config.circlelist;
    /**
     * Stays 0 until the first response arrives; after that it is refreshed from every response.
     */
    private int totalPage;
    /**
     * The 1-based page number last requested.
     */
    private int page = 1;
    private CustomProgressDialog progressDialog=null;

    public static CircleTypeFragment getInstance(String id) {
        CircleTypeFragment p = new CircleTypeFragment();
        Bundle b = new Bundle();
        b.putString("key",id);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_circle_hot,container,false);
        editText = (EditText)view.findViewById(R.id.id_query);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the Enter key (IME_NULL) and the send action. Returning false
                // leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = v.getText().toString();
                    // Empty input only shows a toast; any earlier "q" stays in myMap.
                    if ("".equals(content)) {
                        Toast.makeText(getActivity(),"请输入要搜索的关键词", Toast.LENGTH_SHORT).show();
                    } else {
                        myMap.put("q",content);
                        v.clearFocus();
                        ToolUntils.closeBoard(getActivity());
                        // Reloads from page 1 with the new "q" and replaces the list and the
                        // adapter.
                        new CourseAsyncTask().execute();
                    }
                }
                return false;
            }
        });

        // Must be read before the first task below starts, because getJsonData puts circleType
        // into myMap.
        circleType = getArguments().getString("key");

        //进度条
        progressDialog= ToolUntils.mask(getActivity());
        // Closed only in CourseAsyncTask.onPostExecute, and only while the fragment still has an
        // activity.
        progressDialog.show();

        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_circle);
        mlistview = ptListView.getRefreshableView();
        new CourseAsyncTask().execute();

        //下拉刷新或者加载更多
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false,true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
               // A pull down means refresh: getJsonData resets to page 1, and onPostExecute clears
               // the list before adding the result.
               new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // This check lets the last page through; for example, with totalPage 3 and page 3
                // the task still starts, and the page >= totalPage test in doInBackground is what
                // stops it.
                if(page<=totalPage) {
                    new LoadDataAsyncTask(false).execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });

        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is shifted down by one before indexing list, matching the header
                // row the pull-to-refresh list places at position 0.
                Circle circle = list.get(position-1);
                Intent intent=new Intent(getActivity(),CircleDetailActivity.class);
                intent.putExtra("ccid",circle.getId());
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Returns a new list without touching the list field. With act false the page goes up by one,
     * capped at totalPage: page 2 of 5 becomes 3, while page 5 of 5 stays 5. On a JSONException
     * the items parsed so far are returned, which may be none.
     */
    private List<Circle> getJsonData(Boolean act) {

        ArrayList<Circle> cList = new ArrayList<Circle>();

        if(act) {
            page = 1;
        } else {
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page++;
            }
        }

        myMap.put("page",page);
        myMap.put("key",circleType);
        try {
            String jsonString = HttpUtils.postRequest(url_circle,myMap);
            JSONObject jsonObject ;
            jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Read before the items, so totalPage is updated even if a later item fails to parse.
            totalPage = jsonObject.getInt("totalPage");
            for(int i = 0;i<jsonArray.length();i++){
                jsonObject = jsonArray.getJSONObject(i);
                // Each item must carry all five fields as strings; a missing one throws and ends
                // parsing at that item.
                Circle circle = new Circle(jsonObject.getString("ccid"),jsonObject.getString("cc_img"),jsonObject.getString("cc_name"),jsonObject.getString("cc_topics"),jsonObject.getString("cc_members"));
                cList.add(circle);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cList;
    }


    /**
     * Always loads page 1, then replaces the contents of the list and builds a fresh adapter over
     * it.
     */
    class CourseAsyncTask extends AsyncTask<String,Void,List<Circle>> {
        @Override
        protected List<Circle> doInBackground(String... params) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Circle> actives) {
            super.onPostExecute(actives);
            // If the fragment has lost its activity, the result is dropped and the progress dialog
            // stays as it is.
            if (getActivity() == null) {
                return;
            }
            list.clear();     //新的第一页替换旧的结果
            list.addAll(actives);
            circleAdapter = new CircleAdapter(getActivity(),R.layout.adapter_listview_circle,list,mlistview);
            ptListView.setAdapter(circleAdapter);
            circleAdapter.notifyDataSetChanged();

            //进度条
            progressDialog.dismiss();
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean,Void,List<Circle>> {
        /**
         * Decides whether onPostExecute clears the list. The execute argument decides how
         * getJsonData moves page, and both callers pass the same value for the two.
         */
        private Boolean isRefresh;
        public LoadDataAsyncTask(Boolean b) {
            super();
            this.isRefresh = b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Circle> doInBackground(Boolean... params) {
            // A pull up at or past the last page only changes the release label and returns null,
            // so nothing is appended.
            if(page >= totalPage && !params[0]){
                endlayout.setReleaseLabel("没有了");
                return null;
            }
            return  getJsonData(params[0]);
        }

        @Override
        protected void onPostExecute(List<Circle> s) {
            super.onPostExecute(s);
            // The list is cleared only once new data has arrived, so the old rows stay visible
            // while loading.
            if(isRefresh) {
                list.clear();     //清空集合
            }
            if(s!=null) {
                list.addAll(s);
            }
            // circleAdapter wraps the list field itself, so this notify shows the appended or
            // replaced rows.
            circleAdapter.notifyDataSetChanged();
            // Ends the pull spinner in every case, including the null result.
            ptListView.onRefreshComplete();
        }
    }
}
