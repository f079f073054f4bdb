/*
 * Shows a paged, filterable list of courses loaded from a server, with three drop-down filters
 * (tag, type, sort) whose choices come from a second request made by getTagData. Filter choices
 * pile up in myMap; getJsonData writes the page number into it, and postRequest sends it together
 * with appid and appkey as a blocking POST from an AsyncTask's background thread. The first load
 * runs through CourseAsyncTask, which creates the adapter. Later pull-down refreshes and filter
 * picks run LoadDataAsyncTask with true (back to page 1, list replaced), and pull-up runs it with
 * false (next page, appended). LoadDataAsyncTask calls notifyDataSetChanged, so it needs the
 * adapter that the first load creates, and totalPage from the latest response limits the paging.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CourseListAdapter;
import com.zaldanix.adapter.SpinnerAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
import com.zaldanix.common.SpinnerClass;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseTagActivity extends Activity implements View.OnClickListener {
    //the URL for the course data and for the spinner choices
    private String URL=Config.classUrl;
    private String tag_url=Config.tag;
    //pulllistview, listview and adapter

    private PullToRefreshListView listView;
    /**
     * Loading layout for the bottom (pull-up) end only, since getLoadingLayoutProxy is asked for
     * the end side and not the start; doInBackground changes its release label once no page is
     * left.
     */
    private ILoadingLayout endlayout;
    private ListView mlistview;
    private CourseListAdapter adapter;
    /**
     * Rows shown by the adapter; it is changed only in onPostExecute, on the main thread.
     */
    private ArrayList<Course> list=new ArrayList<>();

    /**
     * Filled by getTagData; an index into popList, typeList or sortList matches the row position
     * in its popup list view.
     */
    private  ArrayList<SpinnerClass> popList=new ArrayList<>();
    private  ArrayList<SpinnerClass> typeList=new ArrayList<>();
    private  ArrayList<SpinnerClass> sortList=new ArrayList<>();
    //the spinner list below the view
    private PopupWindow popupWindow;
    private PopupWindow typeWindow;
    private PopupWindow sortWindow;
    private SpinnerAdapter spinnerAdapter;
    private SpinnerAdapter typeAdapter;
    private SpinnerAdapter sortAdapter;
    private ListView popListView;
    private ListView typeListView;
    private ListView sortListView;
    private Button popButton;
    private Button typeButton;
    private Button sortButton;
    private int clickPosition;

    /**
     * page is the 1-based page of the last request and is set only in getJsonData; totalPage is
     * read from the last parsed response and stays 0 until one arrives.
     */
    private int page = 1;
    private int totalPage;

    /**
     * Request parameters for postRequest under the keys tag, type, sortType, key and page; filter
     * clicks write it on the main thread and getJsonData writes page on a worker thread.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();
    private Map<String,Object> tagMap=new ConcurrentHashMap<>();
    private ProgressDialog mask = null;
    /**
     * Shown in onCreate and dismissed only when CourseAsyncTask delivers the first page.
     */
    private CustomProgressDialog progressDialog=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_tag);

        ImageView search=(ImageView)findViewById(R.id.id_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(CourseTagActivity.this,SearchActivity.class);
                intent.putExtra("prev","find");
                startActivity(intent);
            }
        });
        //显示前首先展示一个进度条
        progressDialog=ToolUntils.mask(this);
        progressDialog.show();
        //获取传来的参数。
        Intent intent=getIntent();
        String tag=intent.getStringExtra("tag");
        String tagName=intent.getStringExtra("tagname");
        // ConcurrentHashMap rejects null values, so the tag is stored only when the extra exists;
        // without it no tag parameter is sent.
        if(tag!=null){
            myMap.put("tag",tag);
        }
        //we get the popwindow view to be set;
        View popView=getLayoutInflater().inflate(R.layout.popwindow, null, false);
        View typeView=getLayoutInflater().inflate(R.layout.pop_type_window, null, false);
        View sortView=getLayoutInflater().inflate(R.layout.pop_sort_window, null, false);
        //we set the listview
        listView = (PullToRefreshListView) findViewById(R.id.listView_course);
        mlistview = listView.getRefreshableView();

        // Started before the pull listeners are set; its onPostExecute creates the adapter that
        // every later load refreshes.
        new CourseAsyncTask().execute();


        // BOTH turns on pull-down (refresh) and pull-up (load more) on the same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = listView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");


        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Passing true to both the constructor and execute resets to page 1 and replaces
                // the rows.
                new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Load-more starts a task only while page is at most totalPage; otherwise, e.g.
                // while totalPage is still 0, the refresh is ended here.
                if (page <= totalPage) {
                    new LoadDataAsyncTask(false).execute(false);
                } else {
                    listView.onRefreshComplete();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CourseTagActivity.this, CourseActivity.class);
                // The pull-to-refresh list puts its loading header in front of the data rows, so
                // positions are off by one: tapping the first course gives position 1 and reads
                // list.get(0).
                intent.putExtra("courseId", list.get(position - 1).getId());
                startActivity(intent);
            }
        });

        //the three spinner buttons and their popup windows
        popButton=(Button)findViewById(R.id.showPop);
        typeButton=(Button)findViewById(R.id.typePop);
        sortButton=(Button)findViewById(R.id.sortPop);
        if (tagName!=null){
            // A tag name from the launching intent replaces the button's default text, matching
            // the tag already put in myMap.
            popButton.setText(tagName);
        }
        popupWindow=createPop(popView);
        typeWindow=createPop(typeView);
        sortWindow=createPop(sortView);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Each dismiss listener puts the down arrow back; onClick sets the other arrow
                // just before showing the popup.
                popButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
            }
        });
        typeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                typeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
            }
        });
        sortWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
            }
        });
        popButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);

        //the popListView should be taken out from popView
        popListView=(ListView)popView.findViewById(R.id.popListView);
        typeListView=(ListView)typeView.findViewById(R.id.typeListView);
        sortListView=(ListView)sortView.findViewById(R.id.sortListView);

        // The filter lists arrive asynchronously, and the three popup list views have no adapter,
        // and so no rows, until that response is parsed.
        getTagData();
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpinnerClass spc=popList.get(position);
                popButton.setText(spc.getValue());
                // Only the tag key is replaced; any type or sort already chosen stays in myMap,
                // and the reload starts again from page 1.
                myMap.put("tag",spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                popupWindow.dismiss();
            }
        });
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpinnerClass spc=typeList.get(position);
                typeButton.setText(spc.getValue());
                myMap.put("type",spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                typeWindow.dismiss();

            }
        });
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpinnerClass spc=sortList.get(position);
                sortButton.setText(spc.getValue());
                // A sort choice sets two parameters, the integer sortType and the string key, both
                // taken from the same sort entry.
                myMap.put("sortType",spc.getType());
                myMap.put("key",spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                sortWindow.dismiss();

            }
        });

        TextView professorBtn=(TextView) findViewById(R.id.id_btn_professor);
        professorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourseTagActivity.this, ProfessorActivity.class);
                startActivity(intent);
            }
        });


    }

    //get tag from internet to fill in the spinner
    private void getTagData(){
        // AsyncHttpClient delivers this callback on the main thread here, so the adapters can be
        // attached directly inside onSuccess.
        AsyncHttpClient client=new AsyncHttpClient();
        RequestParams params=new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        client.post(tag_url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try{
                    // The response must have the shape
                    // {"data":{"tag":[...],"type":[...],"sort":[...]}}; a missing key throws
                    // JSONException. Because the adapters are attached only after all three loops,
                    // a failure at any point leaves all three popups without adapters, even if
                    // some lists were filled.
                    JSONObject jsonObject=response.getJSONObject("data");
                    JSONArray tagArr=jsonObject.getJSONArray("tag");
                    JSONArray typeArr=jsonObject.getJSONArray("type");
                    JSONArray sortArr=jsonObject.getJSONArray("sort");
                    for(int j=0;j<tagArr.length();j++) {
                        SpinnerClass tagData = new SpinnerClass();
                        // The numeric tag_id becomes a string, so every spinner key stored in
                        // myMap is a string, like type's cr_type.
                        tagData.setKey(tagArr.getJSONObject(j).getInt("tag_id")+"");
                        tagData.setValue(tagArr.getJSONObject(j).getString("tag_name"));
                        popList.add(tagData);

                    }
                    for(int j=0;j<typeArr.length();j++) {
                        SpinnerClass typeData = new SpinnerClass();
                        typeData.setKey(typeArr.getJSONObject(j).getString("cr_type"));
                        typeData.setValue(typeArr.getJSONObject(j).getString("type_name"));
                        typeList.add(typeData);

                    }

                    for(int j=0;j<sortArr.length();j++) {
                        SpinnerClass sortData = new SpinnerClass();
                        sortData.setKey(sortArr.getJSONObject(j).getString("key"));
                        // Kept as a separate int on the entry; the sort item click copies it into
                        // myMap under "sortType".
                        sortData.setType(sortArr.getJSONObject(j).getInt("sortType"));
                        sortData.setValue(sortArr.getJSONObject(j).getString("name"));
                        sortList.add(sortData);
                    }

                    spinnerAdapter=new SpinnerAdapter(CourseTagActivity.this,R.layout.adapter_popwindow,popList);
                    popListView.setAdapter(spinnerAdapter);

                    typeAdapter=new SpinnerAdapter(CourseTagActivity.this,R.layout.adapter_popwindow,typeList);
                    typeListView.setAdapter(typeAdapter);

                    sortAdapter=new SpinnerAdapter(CourseTagActivity.this,R.layout.adapter_popwindow,sortList);
                    sortListView.setAdapter(sortAdapter);

                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });
    }



    //handle with the auto loaded data;

    class CourseAsyncTask extends AsyncTask<String,Void,List<Course>>{

        @Override
        protected List<Course> doInBackground(String... params) {
            // The first page of the current myMap filters, fetched off the main thread.
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Course> courses) {
            super.onPostExecute(courses);
            // getJsonData never returns null, since a failed request or parse gives an empty or
            // partial list, so addAll is safe here.
            list.addAll(courses);
            // The only place the adapter is created; LoadDataAsyncTask reuses it.
            adapter=new CourseListAdapter(CourseTagActivity.this,R.layout.adapter_listview_course,list,mlistview);
            listView.setAdapter(adapter);
            progressDialog.dismiss();

        }
    }
    class LoadDataAsyncTask extends AsyncTask<Boolean,Void,List<Course>>{
        /**
         * Taken from the constructor and deciding whether onPostExecute clears the list, while the
         * execute argument in params[0] decides how getJsonData moves the page.
         */
        private boolean isRefresh;
        public LoadDataAsyncTask(Boolean b){
            this.isRefresh=b;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Course> doInBackground(Boolean... params) {
            List<Course> cList = null;
            // For load-more at or past the last page no request is made and null is returned. For
            // example, with page 3 and totalPage 3, onPullUpToRefresh still starts the task (3 <=
            // 3), but this branch stops it and only the label changes.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
            }else{
                cList=getJsonData(params[0]);
            }
            return cList;
        }

        @Override
        protected void onPostExecute(List<Course> s) {
            super.onPostExecute(s);
            // A refresh drops the old rows first, so after it the list holds only the new page 1.
            if(isRefresh){
                list.clear();
            }
            // Null here means doInBackground skipped the request.
            if(s!=null){
                list.addAll(s);
            }

            adapter.notifyDataSetChanged();
            // Ends the pull animation whether or not rows were added.
            listView.onRefreshComplete();
        }
    }


    private  ArrayList<Course> getJsonData(Boolean act){
        //先设置页码，再用myMap请求数据
        //cList是回传后解析过的数据list
        ArrayList<Course> cList=new ArrayList<>();

        // true jumps to page 1. false moves on by one page, capped at totalPage: page 2 with
        // totalPage 5 becomes 3, and page 5 with totalPage 5 stays 5.
        if(act){
            page=1;
        }else{
            if(page>=totalPage){
                page=totalPage;
            }else{
                ++page;
            }
        }
        // Written into the shared map so postRequest sends the page with the current filters.
        myMap.put("page",page);

        String jsonString = postRequest(myMap);
        // On a failed request the result is an empty list and totalPage keeps its old value.
        if(jsonString==null){
            return cList;
        }

        try{
            JSONObject jsonObject=new JSONObject(jsonString);
            JSONArray jsonArray=jsonObject.getJSONArray("data");
            // Read again from every parsed response, so a new filter also sets a new paging limit.
            totalPage=jsonObject.getInt("totalPage");

            for(int i=0;i<jsonArray.length();i++){
                jsonObject=jsonArray.getJSONObject(i);
                // The same drawable id is passed for every course next to its img_url; a
                // JSONException partway through keeps the courses already added to cList.
                Course course=new Course(jsonObject.getString("cr_theme"),jsonObject.getString("pf_name"),jsonObject.getString("cr_id"),
                        R.mipmap.course1,jsonObject.getString("cr_view_total"),jsonObject.getString("cr_score"),
                        jsonObject.getString("img_url"),jsonObject.getString("cr_class_time"));
                cList.add(course);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        return cList;
    }
    // get jsonString from the network synchronously, posting the entries of the given map
    public String postRequest(Map<String, Object> map) {
        // SyncHttpClient blocks until the response is handled and runs the handler on the calling
        // thread, so finalJsonString is set before the return. That is why this method is called
        // from doInBackground and not on the main thread.
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid",Config.appid);
        params.put("appkey",Config.appkey);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        //the callback can only write to a final holder, so the result is put in an array.
        final String[] finalJsonString = new String[1];
        client.post(CourseTagActivity.this, URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset.
                finalJsonString[0] = new String(bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // This runs on the worker thread, so the failure is reported from the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseTagActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Null when onFailure ran; getJsonData treats that as no data.
        return finalJsonString[0];
    }

    /**
     * Joins the lines of the stream in UTF-8 with the line breaks removed; after an exception it
     * returns what had been read so far, or an empty string.
     */
    private String readStream(InputStream is) {

        String result = "";
        try {
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private PopupWindow createPop(View view){

        // Full width and content height, shown under its button by showAsDropDown; the shared
        // background and focusable setting let back or an outside tap dismiss it, which fires the
        // arrow-reset listener.
        PopupWindow mPopupWindow=new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.mipmap.popbg));
        mPopupWindow.setFocusable(true);
        return mPopupWindow;
    }

    @Override
    public void onClick(View v) {
        // Each button toggles its own popup, hiding it if it is showing and otherwise pointing the
        // arrow and dropping it down under the button.
        switch(v.getId()){
            case R.id.showPop:
                if(popupWindow!=null&&popupWindow.isShowing()){
                    popupWindow.dismiss();
                }else{
                    popButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow, 0);
                    popupWindow.showAsDropDown(popButton);
                }
                break;
            case R.id.typePop:
                if(typeWindow!=null&&typeWindow.isShowing()){
                    typeWindow.dismiss();
                }else{
                    typeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow, 0);
                    typeWindow.showAsDropDown(typeButton);
                }
                break;
            case R.id.sortPop:
                if(sortWindow!=null&&sortWindow.isShowing()){
                    sortWindow.dismiss();
                }else{
                    sortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow, 0);
                    sortWindow.showAsDropDown(sortButton);
                }
                break;
            default:
                break;

        }
    }
}
