/*
 * Shows the comments for one course as a paged pull-to-refresh list, with a button that opens the
 * form to write a comment. getJsonData fills the list field directly on a worker thread.
 * InitAsyncTask creates the adapter over a copy of that list, and LoadDataAsyncTask later refills
 * the adapter from it. Reloads from page 1 are started by a pull down, by every onResume, and by a
 * message with what 101 on the static commentHandler.
 */
package com.zaldanix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CommentListAdapter;
import com.zaldanix.common.Comment;
import com.zaldanix.common.Config;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.zaldanix.CommentFormActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment页面
 */
public class CommentFragment extends Fragment {

    private PullToRefreshListView ptListView;
    private ListView listView;
    private ArrayList<Comment> list = new ArrayList<>();
    /**
     * Created by InitAsyncTask over a copy of list, then cleared and refilled by LoadDataAsyncTask
     * on the main thread.
     */
    public CommentListAdapter commentListAdapter;
    private ILoadingLayout endlayout;
    private String courseId;
    /**
     * The comment list endpoint; page and cr_id are sent with each request.
     */
    private String URL = Config.classeva;
    private int page = 1;
    /**
     * Static, and reassigned in each onCreateView, so it refers to the handler of the fragment
     * whose view was created last. Other code can post what 101 to it to force a reload.
     */
    public static Handler commentHandler;
    /**
     * Request parameters; page and cr_id are overwritten on every request. ConcurrentHashMap
     * rejects null values, so the "id" argument must be present.
     */
    private Map<String,Object> myMap = new ConcurrentHashMap<>();
    /**
     * Stays 0 until the first response arrives, and is updated from each response after that.
     */
    private int totalPage;



    public static CommentFragment getInstance(String id) {
        CommentFragment p = new CommentFragment();
        Bundle b = new Bundle();
        b.putString("id",id);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_comment,container,false);
        courseId = getArguments().getString("id");
        getArguments().getString("result");

        ptListView = (PullToRefreshListView)view.findViewById(R.id.listView_comment);
        listView = ptListView.getRefreshableView();
        ptListView.setAdapter(commentListAdapter);
        // The first load; its onPostExecute is where commentListAdapter is created.
        new InitAsyncTask().execute();

        commentHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    // What 101 requests a full reload from page 1 that replaces the shown
                    // comments.
                    case 101:
                        page = 1;
                        new LoadDataAsyncTask().execute(true);
                        break;
                }
            }
        };

        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false,true);
        endlayout.setPullLabel("上拉加载更多...");

        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                new LoadDataAsyncTask().execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Lets the last page through; for example, with page 4 and totalPage 4 the task
                // still starts, doInBackground only sets the "没有了" label, and onPostExecute
                // re-shows the list and ends the spinner.
                if(page <= totalPage) {
                    new LoadDataAsyncTask().execute(false);
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        }) ;

        Button commentBtn = (Button) view.findViewById(R.id.id_comment_btn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),CommentFormActivity.class);
                // Passes the course id under cr_id, the same key this fragment sends in its own
                // requests.
                intent.putExtra("cr_id",courseId);
                startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from CommentFormActivity, so a newly posted
        // comment shows up. On first display this load runs in addition to the one from
        // InitAsyncTask.
        page = 1;
        new LoadDataAsyncTask().execute(true);
    }

    /**
     * Fills the list field itself and returns that same instance. act true clears it and
     * restarts at page 1. Otherwise page advances by one, capped at totalPage, and new comments
     * are appended. totalPage is read from each response.
     */
    private List<Comment> getJsonData(Boolean act) {

        if(act) {
            list.clear();
            page = 1;
        } else {
            // LoadDataAsyncTask passes false only when page < totalPage, so in practice this
            // branch advances the page; for example, page 2 of 5 becomes 3.
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page++;
            }
        }

        myMap.put("page",page);
        myMap.put("cr_id",courseId);
        try {
            String jsonString = HttpUtils.postRequest(URL,myMap);
            JSONObject jsonObject;
            jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Read before the items; on a JSONException the comments added before the failing item
            // stay in list.
            totalPage = jsonObject.getInt("totalPage");
            for(int i = 0;i<jsonArray.length();i++){
                jsonObject = jsonArray.getJSONObject(i);
                // Each item must carry all five fields as strings; a missing one throws and ends
                // parsing at that item.
                Comment comment = new Comment(jsonObject.getString("head"),jsonObject.getString("nick_name"),jsonObject.getString("content"),jsonObject.getString("time"),jsonObject.getString("id"));
                list.add(comment);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  list;
    }

    /**
     * The String result carries nothing. The work is done on the list field as a side effect of
     * getJsonData.
     */
    class LoadDataAsyncTask extends AsyncTask<Boolean,Void,String> {

        public LoadDataAsyncTask() {
            super();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // A pull up at or past the last page fetches nothing and only changes the release
            // label.
            if(page >= totalPage && !params[0]){
                endlayout.setReleaseLabel("没有了");
            }else{
                getJsonData(params[0]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // After the user has left the screen there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
            // Shows the list that getJsonData filled on the worker thread.
            commentListAdapter.clear();
            commentListAdapter.addAll(list);
            ptListView.onRefreshComplete();
        }
    }

    class InitAsyncTask extends AsyncTask<Void,Void,List<Comment>> {

        @Override
        protected List<Comment> doInBackground(Void... params) {
            // Clears list and starts again at page 1, so the first screen shows page 1 alone.
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            super.onPostExecute(comments);
            // After the user has left the screen there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
             // comments is the list field itself; the adapter holds a copy, so the ListView sees
             // rows change only on the main thread.
             commentListAdapter = new CommentListAdapter(getActivity(),R.layout.adapter_listview_comment,new ArrayList<Comment>(comments),listView);
             ptListView.setAdapter(commentListAdapter);
        }
    }
}
