/*
 * Shows a paged list of courses fetched by POST, with pull-down refresh, pull-up paging and three
 * dropdown filters whose options come from a second POST. Filter picks are written into myMap,
 * whose entries become request parameters next to appid and appkey, and each pick starts a refresh
 * that goes back to page 1. getJsonData runs inside the background tasks, moves page within the
 * known page count, calls the blocking postRequest and parses the reply into Course objects. The
 * fragment's list backs the course adapter and is changed only in the tasks' onPostExecute on the
 * main thread. Refresh and paging tasks depend on the first load having created the adapter they
 * notify.
 */
package com.zaldanix.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.zaldanix.zaldanix.CourseActivity;
import com.zaldanix.zaldanix.ProfessorActivity;
import com.zaldanix.zaldanix.R;
import com.zaldanix.zaldanix.SearchActivity;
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

public class CourseFragment extends Fragment implements View.OnClickListener {

    /**
     * Endpoint for the course list; postRequest posts every myMap entry here.
     */
    private String URL = Config.classUrl;
    /**
     * Endpoint for the filter options, posted by getTagData when the view is created.
     */
    private String tag_url = Config.tag;
    /**
     * Loading layout of the pull-up end only; its labels tell the user whether more pages remain.
     */
    private ILoadingLayout endlayout;
    private PullToRefreshListView listView;
    private CourseListAdapter adapter;
    /**
     * Backing list of the course adapter; item clicks index into it, and task results are added to
     * it on the main thread.
     */
    private ArrayList<Course> list = new ArrayList<Course>();

    /**
     * The three lists back the popup adapters, so a clicked position indexes straight into the
     * matching list; they stay empty until getTagData succeeds.
     */
    private ArrayList<SpinnerClass> popList = new ArrayList<SpinnerClass>();
    private ArrayList<SpinnerClass> typeList = new ArrayList<SpinnerClass>();
    private ArrayList<SpinnerClass> sortList = new ArrayList<SpinnerClass>();


    private ListView mlistview;
    private int clickPosition;
    /**
     * One-based number of the page last requested.
     */
    private int page = 1;
    /**
     * Filter and paging parameters sent with every course request. A concurrent map lets
     * postRequest iterate it on a background thread while filter clicks write to it on the main
     * thread; as a ConcurrentHashMap it rejects null keys and values, so a null option key would
     * throw on put.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    private Map<String, Object> tagMap = new ConcurrentHashMap<String, Object>();
    /**
     * Page count from the last successful reply; it stays 0 until one arrives, which keeps pull-up
     * from loading before the first page is in.
     */
    private int totalPage;
    private ProgressDialog mask = null;
    /**
     * Loading mask shown in onCreateView and dismissed when the first load posts its result.
     */
    private CustomProgressDialog progressDialog = null;

    /**
     * One focusable popup per filter button; each dismiss listener puts its button's down arrow
     * back.
     */
    private PopupWindow popupWindow;
    private PopupWindow typeWindow;
    private PopupWindow sortWindow;
    private SpinnerAdapter spinnerAdapter;
    private SpinnerAdapter typeAdapter;
    private SpinnerAdapter sortAdapter;
    private Button popButton;
    private Button typeButton;
    private Button sortButton;
    private ListView popListView;
    private ListView typeListView;
    private ListView sortListView;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public CourseFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.tab_course, container, false);

        //设置搜索按钮
        ImageView searchImageView = (ImageView) view.findViewById(R.id.id_search);
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("prev", "find");
                startActivity(intent);
            }
        });

        // The mask goes up before the first load starts, so it covers the whole first request.
        progressDialog = ToolUntils.mask(getActivity());
        progressDialog.show();

        // The popup layouts are inflated without attaching them; they become the content views of
        // the popups built by createPop.
        View popView = inflater.inflate(R.layout.popwindow, container, false);
        View typeView = inflater.inflate(R.layout.pop_type_window, container, false);
        View sortView = inflater.inflate(R.layout.pop_sort_window, container, false);

        //这个是课程列表容器
        listView = (PullToRefreshListView) view.findViewById(R.id.listView_course);
        // mlistview is the inner ListView wrapped by the pull-to-refresh view; the course adapter
        // receives it as well.
        mlistview = listView.getRefreshableView();
        //一进入这个界面的时候获取服务器的数据
        new CourseAsyncTask().execute();
        //设置上拉刷新下拉更多的模式
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Passing false, true selects only the end loading layouts, so label changes here leave
        // the pull-down header alone.
        endlayout = listView.getLoadingLayoutProxy(false, true);
        //设置上拉加载显示文字
        endlayout.setPullLabel("上拉加载更多...");
        //设置刷新监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Pull-down reloads page 1 and replaces the list once the reply arrives.
                new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up starts a load only while the current page has not gone past totalPage;
                // otherwise it only ends the refresh.
                if (page <= totalPage) {
                    new LoadDataAsyncTask(false).execute(false);
                } else {
                    // The refresh must be ended here, since no task will run to end it.
                    listView.onRefreshComplete();
                }
            }
        });
        //为listview设置item监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                // Position 1 maps to list index 0, so a click reported at position 3 opens the
                // course at list index 2.
                intent.putExtra("courseId", list.get(i - 1).getId());
                startActivity(intent);
            }
        });

        //这里是分类筛选框点击事件
        popButton = (Button) view.findViewById(R.id.showPop);
        typeButton = (Button) view.findViewById(R.id.typePop);
        sortButton = (Button) view.findViewById(R.id.sortPop);
        // createPop needs a Context, which is present because onCreateView runs while the fragment
        // is attached.
        popupWindow = createPop(popView);
        typeWindow = createPop(typeView);
        sortWindow = createPop(sortView);

        //下拉框关闭时恢复箭头图标
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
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
        // All three buttons share the fragment's onClick, which tells them apart by view id.
        popButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        //分类下拉框容器
        popListView = (ListView) popView.findViewById(R.id.popListView);
        typeListView = (ListView) typeView.findViewById(R.id.typeListView);
        sortListView = (ListView) sortView.findViewById(R.id.sortListView);
        //就在进入界面的时候 获取下拉框数据
        getTagData();

        //popview的item事件
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // popList backs this popup's adapter, so the position indexes it directly; the key
                // is sent as the tag parameter and the refresh task resets paging to page 1.
                SpinnerClass spc = popList.get(i);
                popButton.setText(spc.getValue());
                myMap.put("tag", spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                popupWindow.dismiss();
            }
        });
        //typeListview的item事件
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The chosen type key replaces any earlier one in myMap and stays in effect for
                // all later pages.
                SpinnerClass spc = typeList.get(i);
                typeButton.setText(spc.getValue());
                myMap.put("type", spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                typeWindow.dismiss();
            }
        });
        //sortViewlistview的item事件
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerClass spc = sortList.get(i);
                sortButton.setText(spc.getValue());
                // Sort options send two parameters, the integer sort type and the key, both kept
                // in myMap for every later request.
                myMap.put("sortType", spc.getType());
                myMap.put("key", spc.getKey());
                new LoadDataAsyncTask(true).execute(true);
                sortWindow.dismiss();
            }
        });

        //一个跳转导师页面的button
        TextView professorBtn = (TextView) view.findViewById(R.id.id_btn_professor);
        professorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfessorActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    private void getTagData() {
        // The asynchronous client delivers the callback on the thread that made the call, here the
        // main thread, so the adapters can be set straight from onSuccess.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        client.post(tag_url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Reads data.tag, data.type and data.sort; a missing key or field throws
                    // JSONException, which is printed and leaves the adapters unset, so the popups
                    // show no options.
                    JSONObject jsonObject = response.getJSONObject("data");
                    JSONArray tagArr = jsonObject.getJSONArray("tag");
                    JSONArray typeArr = jsonObject.getJSONArray("type");
                    JSONArray sortArr = jsonObject.getJSONArray("sort");
                    for (int i = 0; i < tagArr.length(); i++) {
                        SpinnerClass tagData = new SpinnerClass();
                        // tag_id arrives as an integer and is stored as a string key, so tag_id 7
                        // becomes "7".
                        tagData.setKey("" + (tagArr.getJSONObject(i).getInt("tag_id")));
                        tagData.setValue(tagArr.getJSONObject(i).getString("tag_name"));
                        popList.add(tagData);
                    }
                    for (int i = 0; i < typeArr.length(); i++) {
                        SpinnerClass typeData = new SpinnerClass();
                        typeData.setKey(typeArr.getJSONObject(i).getString("cr_type"));
                        typeData.setValue(typeArr.getJSONObject(i).getString("type_name"));
                        typeList.add(typeData);
                    }
                    for (int i = 0; i < sortArr.length(); i++) {
                        SpinnerClass sortData = new SpinnerClass();
                        sortData.setKey(sortArr.getJSONObject(i).getString("key"));
                        sortData.setType(sortArr.getJSONObject(i).getInt("sortType"));
                        sortData.setValue(sortArr.getJSONObject(i).getString("name"));
                        sortList.add(sortData);
                    }
                    // Adapters are set only after all three lists are filled, so every visible
                    // option has a matching list entry.
                    spinnerAdapter = new SpinnerAdapter(getActivity(), R.layout.adapter_popwindow, popList);
                    popListView.setAdapter(spinnerAdapter);
                    typeAdapter = new SpinnerAdapter(getActivity(), R.layout.adapter_popwindow, typeList);
                    typeListView.setAdapter(typeAdapter);
                    sortAdapter = new SpinnerAdapter(getActivity(), R.layout.adapter_popwindow, sortList);
                    sortListView.setAdapter(sortAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    //用于获得json数据的方法
    private List<Course> getJsonData(Boolean act) {
        // act true resets to page 1; false moves to the next page but never past totalPage, so
        // with totalPage 3, page 2 becomes 3 and page 3 stays 3 and is fetched again. Returns null
        // only when the request fails; a JSONException returns the courses parsed so far, possibly
        // none.
        List<Course> cList = new ArrayList<Course>();
        // last holds the page before the move so a failed request can restore it.
        int last = page;
        if (act) {
            page = 1;
        } else {
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page++;
            }
        }
        // page sits in myMap beside the filter entries, so postRequest sends them together.
        myMap.put("page", page);
        try {

            String jsonString = postRequest(myMap);
            // A failed request gives null, puts the page back and leaves totalPage unchanged.
            if (jsonString == null) {
                page = last;
                return null;
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // totalPage is read from every successful reply, so a filter that shrinks the results
            // also lowers the limit used by pull-up.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // Every field is read as a string, and the drawable course1 is passed for every
                // course next to the remote img_url.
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
            e.printStackTrace();
        }

        return cList;
    }

    //同步请求课程列表，失败时返回null
    public String postRequest(Map<String, Object> map) {
        // SyncHttpClient performs the POST on the calling thread and returns after the handler has
        // run, so this must be called off the main thread, as the tasks do.
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }

        // A one-element array lets the anonymous handler hand the body back; it stays null when
        // onFailure runs, which is how callers detect a failed request.
        final String[] finalJsonString = new String[1];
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

        return finalJsonString[0];
    }

    //读取流
    private String readStream(InputStream is) {
        // Decodes the stream as UTF-8 and joins its lines without line breaks; on an error it
        // returns what was read so far, and an empty stream gives an empty string.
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


    //第一次进入界面用于获取服务器数据的异步任务
    class CourseAsyncTask extends AsyncTask<String, Void, List<Course>> {

        @Override
        protected List<Course> doInBackground(String... strings) {
            // Loads page 1 on a background thread for the first screen.
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Course> courses) {
            super.onPostExecute(courses);
            // After the user has left the screen there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
            // A failed first load still builds the adapter on an empty list, so later refreshes
            // have an adapter to notify.
            if (courses != null) {
                list.addAll(courses);
            }
            adapter = new CourseListAdapter(getActivity(),
                    R.layout.adapter_listview_course, list, mlistview);
            listView.setAdapter(adapter);
            progressDialog.dismiss();
        }
    }

    //用于加载更多时和刷新时的异步任务
    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, List<Course>> {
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
            // This local list shadows the fragment's list field, which is only touched in
            // onPostExecute.
            List<Course> list = null;
            // At or past the last page a load-more request returns null without a network call and
            // changes the footer's release label; a refresh always goes through.
            if (page >= totalPage && !params[0]) {
                endlayout.setReleaseLabel("没有了");
                list = null;
            } else {
                list = getJsonData(params[0]);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Course> s) {
            super.onPostExecute(s);
            // The constructor flag decides whether the list is cleared. The execute argument
            // decides whether the page resets to 1. Callers pass the same value to both so a
            // refresh starts again from page 1. A failed refresh keeps the shown list.
            if (this.isRefresh && s != null) {
                list.clear();
            }
            if (s != null) {
                list.addAll(s);
            }
            // adapter is created by CourseAsyncTask, so this needs the first load to have posted;
            // the refresh is ended whether or not data arrived.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        }
    }


    private PopupWindow createPop(View view) {
        // The popup spans the parent's width and wraps its options' height; the final true makes
        // it focusable, so it takes focus from the screen behind it.
        PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);// 创建PopupWindow实例
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this.getContext(), R.mipmap.popbg));// 设置背景
        mPopupWindow.setFocusable(true);// 设置PopupWindow可获得焦点
        return mPopupWindow;
    }

    @Override
    public void onClick(View view) {
        // Each button toggles its popup: an open popup is dismissed and its listener restores the
        // down arrow, while a closed one gets the arrow icon and opens below the button.
        switch (view.getId()) {
            case R.id.showPop:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    break;
                }
                popButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow, 0);
                popupWindow.showAsDropDown(popButton);
                break;
            case R.id.typePop:
                if (typeWindow != null && typeWindow.isShowing()) {
                    typeWindow.dismiss();
                    break;
                }
                typeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow, 0);
                typeWindow.showAsDropDown(typeButton);
                break;
            case R.id.sortPop:
                if (sortWindow != null && sortWindow.isShowing()) {
                    sortWindow.dismiss();
                    break;
                }
                sortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow, 0);
                sortWindow.showAsDropDown(sortButton);
                break;
            default:
                break;
        }
    }
}
