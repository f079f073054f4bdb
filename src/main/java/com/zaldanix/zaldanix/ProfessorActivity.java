/*
 * Shows a paged, filterable list of professors fetched from the server, with pull-down to reload
 * and pull-up to append the next page. Background tasks call getJsonData, which posts the filter
 * map plus the current page and parses the reply into Professor rows; the main thread then merges
 * those rows into the list the adapter shows. Three dropdown popups (tag, service, sort) are
 * filled once by getTagData. Choosing an entry stores its key in the shared filter map and starts
 * a fresh page-1 load. The filter map and the page counters are shared by the UI thread and the
 * worker threads.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.ProfessorAdapter;
import com.zaldanix.adapter.SpinnerAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Professor;
import com.zaldanix.common.SpinnerClass;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfessorActivity extends BaseActivity implements View.OnClickListener{

    private PullToRefreshListView ptListView;
    private ListView listView;
    /**
     * Backing list for the adapter; tasks change it in place and then notify the adapter, so it
     * must stay the same instance.
     */
    private ArrayList<Professor> list = new ArrayList<Professor>();
    private ProfessorAdapter adapter;
    /**
     * 1-based page last requested; getJsonData moves it and sends it as "page".
     */
    private int page = 1;
    /**
     * Page count reported by the last response; it stays 0 until the first reply arrives.
     */
    private int totalPage;
    private ILoadingLayout endlayout;
    /**
     * Request parameters sent with every list query: "page" plus any of "tag", "service",
     * "sortType" and "key". A filter, once chosen, stays in the map, so later choices add to it
     * rather than replace it. Written from both the UI thread and worker threads.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();
    private CustomProgressDialog progressDialog = null;
    private String URL = Config.prolist;
    private String tag_url = Config.protag;
    private PopupWindow popupWindow,typeWindow,sortWindow;
    private Button popButton,typeButton,sortButton;
    private ListView popListView,typeListView,sortListView;
    private ArrayList<SpinnerClass> popList = new ArrayList<SpinnerClass>();
    private ArrayList<SpinnerClass> typeList = new ArrayList<SpinnerClass>();
    private ArrayList<SpinnerClass> sortList = new ArrayList<SpinnerClass>();
    private SpinnerAdapter spinnerAdapter;
    private SpinnerAdapter typeAdapter;
    private SpinnerAdapter sortAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor);
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressDialog =  ToolUntils.mask(this);
        View popView = this.getLayoutInflater().inflate(R.layout.popwindow,null,false);
        View typeView = this.getLayoutInflater().inflate(R.layout.pop_type_window,null,false);
        View sortView = this.getLayoutInflater().inflate(R.layout.pop_sort_window,null,false);
        ptListView = (PullToRefreshListView) findViewById(R.id.listView_professor);
        listView = ptListView.getRefreshableView();
        // The first load runs before the refresh listeners are attached; its task is also the one
        // that creates the adapter.
        new InitAsyncTask().execute();
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Only the footer (pull-up) loading layout is fetched, so the label changes apply to the
        // bottom of the list.
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                // Passing true starts again from page 1, and the result replaces the shown rows.
                new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //接着请求线程
                if(page <= totalPage){
                    new LoadDataAsyncTask(false).execute(false);
                }else{
                    ptListView.onRefreshComplete();
                }
            }
        });

        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProfessorActivity.this,ProfessorDetailActivity.class);
                // The position counts the pull-to-refresh header row, so the data index is one
                // lower.
                intent.putExtra("pf_id",list.get(position - 1).getId());
                startActivity(intent);
            }
        });

        popButton = (Button)findViewById(R.id.showPop);
        typeButton = (Button)findViewById(R.id.typePop);
        sortButton = (Button)findViewById(R.id.sortPop);
        // Each popup wraps its own inflated view; the list views are looked up inside those views
        // further down.
        popupWindow = createPop(popView);
        typeWindow = createPop(typeView);
        sortWindow = createPop(sortView);

        // Each dismiss listener resets its button's arrow however the popup closed (item pick,
        // outside tap or second button tap), which keeps the icon in step with onClick.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_down,0);
            }
        });

        typeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                typeButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_down,0);
            }
        });

        sortWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_down,0);
            }
        });

        popButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        popListView = (ListView) popView.findViewById(R.id.popListView);
        typeListView = (ListView) typeView.findViewById(R.id.typeListView);
        sortListView = (ListView) sortView.findViewById(R.id.sortListView);

        // Runs asynchronously; the three popup lists stay without an adapter, and so empty, until
        // its reply is parsed.
        getTagData();

        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SpinnerClass spc = popList.get(position);
                popButton.setText(spc.getValue());
                // Replaces any earlier tag; the service and sort choices already in the map are
                // kept. The load restarts at page 1 and clears the shown rows.
                myMap.put("tag",spc.getKey());
                new LoadDataAsyncTask(true).execute(true);

                popupWindow.dismiss();
            }

        });

        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SpinnerClass spc = typeList.get(position);
                typeButton.setText(spc.getValue());
                myMap.put("service",spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                typeWindow.dismiss();
            }

        });

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SpinnerClass spc = sortList.get(position);
                sortButton.setText(spc.getValue());
                // Sorting needs two parameters from one entry: its numeric sort type and its key.
                myMap.put("sortType",spc.getType());
                myMap.put("key",spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                sortWindow.dismiss();
            }

        });

    }
    class InitAsyncTask extends AsyncTask<Void, Void, List<Professor>> {
        @Override
        protected List<Professor> doInBackground(Void... params) {

            // Always page 1, with whatever filters are in the map at that moment.
            return getJsonData(true);
        }
        @Override
        protected void onPostExecute(List<Professor> professors) {
            super.onPostExecute(professors);
            // On a failed request getJsonData returns an empty list, so the adapter is still
            // created, just with no rows.
            list.addAll(professors);
            adapter = new ProfessorAdapter(ProfessorActivity.this, R.layout.adapter_listview_professor,list,listView);
            ptListView.setAdapter(adapter);
            progressDialog.dismiss();
        }
    }
    class LoadDataAsyncTask extends AsyncTask<Boolean,Void,List<Professor>> {
        /**
         * Decides whether onPostExecute clears the rows. Callers pass the same value here and as
         * the execute argument.
         */
        private Boolean isRefresh;
        public LoadDataAsyncTask(Boolean refresh){
            this.isRefresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected List<Professor> doInBackground(Boolean... params) {
            List<Professor> list = null;
            // A refresh always loads. An append loads only while pages remain, because getJsonData
            // caps page at totalPage and would otherwise fetch the last page again.
            if(page < totalPage || params[0]){
                list = getJsonData(params[0]);
            }else{
                endlayout.setReleaseLabel("没有了");
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Professor> result) {
            super.onPostExecute(result);

            if(isRefresh){
                // The list is cleared before the null check, so a refresh that returns nothing
                // leaves the list empty.
                list.clear();
            }
            if(result != null){
                list.addAll(result);
            }
            adapter.notifyDataSetChanged();
            ptListView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }


    /**
     * With act true, this resets to page 1 before requesting. With act
     * false, it moves to the next page but never past totalPage. For example, page 1 of 3 requests
     * page 2, while page 3 of 3 requests page 3 again.
     */
    private List<Professor> getJsonData(Boolean act) {
        List<Professor> pList = new ArrayList<>();
        String jsonString;

        // Paging state is updated before the request, so page already names the requested page
        // even if the request fails.
        if(act){
            this.page = 1;
        }else{
            if(this.page >= this.totalPage){
                this.page =  this.totalPage;
            }else{
                this.page += 1;
            }
        }
        // Overwrites the previous page value in the shared map; the filter keys already in it are
        // sent as they are.
        this.myMap.put("page",page);
        try {
            jsonString = HttpUtils.postRequest(URL,myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // totalPage is updated from each reply, so a filter change that narrows the results
            // also lowers the bound used for later pull-ups.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String   header_url=jsonObject.getString("head_url");
                ArrayList<Integer> service_arr = new ArrayList<Integer>();
                JSONArray arr = jsonObject.getJSONArray("service_arr");
                for (int j=0;j<arr.length();j++){
                    service_arr.add(arr.getInt(j));
                }
                // Every field is required. A missing key throws partway through; rows parsed
                // before it are kept and returned.
                Professor professor = new Professor(jsonObject.getString("pf_id"),
                        jsonObject.getString("pf_name"),
                        jsonObject.getString("field_str"),
                        header_url,
                        jsonObject.getString("area"),
                        service_arr
                );
                pList.add(professor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed request (HttpUtils answers "") also lands here; the user is told, and this runs
            // on the worker thread, so the toast is shown from the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ProfessorActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                }
            });
        }


        return pList;
    }


    private PopupWindow createPop(View view) {
        // Full width, with height fitted to the list. The final true makes the popup focusable, so
        // it takes touches until it is dismissed.
        PopupWindow mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this,R.mipmap.popbg));
        mPopupWindow.setFocusable(true);

        return mPopupWindow;
    }

    private void getTagData() {
        // The loopj client runs the request off the main thread and calls the handler back on the
        // calling thread, so the adapters below are set on the UI thread.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        client.post(tag_url, params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    JSONArray tagArr = jsonObject.getJSONArray("tag");
                    JSONArray typeArr = jsonObject.getJSONArray("service");
                    JSONArray sortArr = jsonObject.getJSONArray("sort");
                    for (int i=0;i<tagArr.length();i++){
                        SpinnerClass tagData = new SpinnerClass();
                        // Tag ids arrive as numbers and are stored as strings, so every filter key
                        // goes into the map as text.
                        tagData.setKey(tagArr.getJSONObject(i).getInt("tag_id") +"");
                        tagData.setValue(tagArr.getJSONObject(i).getString("tag_name"));
                        popList.add(tagData);
                    }

                    for (int i=0;i<typeArr.length();i++){
                        SpinnerClass typeData = new SpinnerClass();
                        typeData.setKey(typeArr.getJSONObject(i).getString("service_id"));
                        typeData.setValue(typeArr.getJSONObject(i).getString("service_name"));
                        typeList.add(typeData);
                    }

                    for (int i=0;i<sortArr.length();i++){
                        SpinnerClass sortData = new SpinnerClass();
                        sortData.setKey(sortArr.getJSONObject(i).getString("key"));
                        // Only sort entries carry a type; tag and service entries leave it unset.
                        sortData.setType(sortArr.getJSONObject(i).getInt("sortType"));
                        sortData.setValue(sortArr.getJSONObject(i).getString("name"));
                        sortList.add(sortData);
                    }

                    // Adapters are built only after all three arrays have parsed; if any one is
                    // missing, the JSONException leaves all three popups without an adapter.
                    spinnerAdapter = new SpinnerAdapter(ProfessorActivity.this,R.layout.adapter_popwindow,popList);
                    popListView.setAdapter(spinnerAdapter);
                    typeAdapter = new SpinnerAdapter(ProfessorActivity.this,R.layout.adapter_popwindow,typeList);
                    typeListView.setAdapter(typeAdapter);
                    sortAdapter = new SpinnerAdapter(ProfessorActivity.this,R.layout.adapter_popwindow,sortList);
                    sortListView.setAdapter(sortAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onClick(View v) {

        // Each button toggles its own popup. Opening it points the arrow up, and the popup's
        // dismiss listener sets it back down.
        switch (v.getId()){
            case R.id.showPop:
                if (popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }else{
                    popButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow,0);
                    popupWindow.showAsDropDown(popButton);
                }

                break;
            case R.id.typePop:
                if (typeWindow != null && typeWindow.isShowing()){
                    typeWindow.dismiss();
                }else{
                    typeButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow,0);
                    typeWindow.showAsDropDown(typeButton);
                }
                break;
            case R.id.sortPop:
                if (sortWindow != null && sortWindow.isShowing()){
                    sortWindow.dismiss();
                }else{
                    sortButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow,0);
                    sortWindow.showAsDropDown(sortButton);
                }
                break;
            default:
                break;
        }
    }
}
