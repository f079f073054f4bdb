/*
 * Shows the comments for one professor, whose id arrives as the "id" argument, in a
 * pull-to-refresh list, with a button that opens CommentFormActivity for that professor.
 * getJsonData fills the shared list and the static CommentListAdapter.URLS with avatar URLs in the
 * same order, resets both when asked to refresh, and tracks page and totalPage from each reply.
 * InitAsyncTask loads page 1 and installs a new adapter over a copy of the list. LoadDataAsyncTask
 * pages or refreshes, then copies the whole shared list into that adapter.
 */
package com.zaldanix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class ProfessorCommentFragment extends Fragment {
    /**
     * Holds every page fetched since the last refresh; getJsonData writes it on worker threads,
     * and LoadDataAsyncTask copies it into the adapter.
     */
    private ArrayList<Comment> list = new ArrayList<>();
    private ListView listView;
    private CommentListAdapter commentListAdapter;
    private String URL = Config.proeva;
    private int page = 1;
    private ILoadingLayout endlayout;
    private Map<String, Object> myMap = new ConcurrentHashMap<>();
    private String pf_id;
    private int totalPage;
    private PullToRefreshListView ptListView;


    public static ProfessorCommentFragment getInstance(String id) {
        ProfessorCommentFragment professorCommentFragment = new ProfessorCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        professorCommentFragment.setArguments(bundle);
        return professorCommentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_professor_comment, container, false);
        pf_id = getArguments().getString("id");
        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_pf_comment);
        listView = ptListView.getRefreshableView();
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        // 使listview加入监听
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // page is reset here as well as in getJsonData, so a pull-up check sees 1 even
                // before the refresh reply returns.
                page = 1;
                new LoadDataAsyncTask().execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // totalPage stays 0 until the first reply sets it, so a pull-up before then only
                // ends the refresh.
                if (page <= totalPage)
                    new LoadDataAsyncTask().execute(false);
                else
                    ptListView.onRefreshComplete();
            }
        });
        Button commentBtn = (Button) view.findViewById(R.id.id_comment_btn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CommentFormActivity.class);
                intent.putExtra("pf_id", pf_id);
                startActivity(intent);
            }
        });

        // Loads page 1 as soon as the view exists; onResume also starts an InitAsyncTask each time
        // the fragment comes to the foreground.
        new InitAsyncTask().execute();
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from page 1 each time, for example after returning from CommentFormActivity, so
        // a newly posted comment can appear.
        new InitAsyncTask().execute();

    }

    // 返回一个集合对象
    private List<Comment> getJsonData(Boolean act) {

        // Passing true clears the list and the avatar URL list together, keeping their indexes
        // aligned, and requests page 1. Passing false advances one page, capped at totalPage; for
        // example, page 4 of 4 stays at 4.
        if (act)
        {
            list.clear();
            CommentListAdapter.URLS.clear();
            page = 1;

        } else if (page >= totalPage)
        {
            page = totalPage;
        } else
        {
            page++;
        }
        myMap.put("page", page);
        myMap.put("pf_id", pf_id);
        try {
            String jsonString = HttpUtils.postRequest(URL, myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Reuses jsonObject for each array element after totalPage has been read from the
                // outer object.
                jsonObject = jsonArray.getJSONObject(i);
                Comment comment = new Comment(jsonObject.getString("head"),
                        jsonObject.getString("nick_name"),
                        jsonObject.getString("content"),
                        jsonObject.getString("time"),
                        jsonObject.getString("id"));
                list.add(comment);
                // Avatar URLs are appended in the same order as the comments, so index i in URLS
                // belongs to list entry i.
                CommentListAdapter.URLS.add(jsonObject.getString("head"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the shared list itself, holding every page loaded so far, not just the page
        // fetched by this call.
        return list;
    }

    class InitAsyncTask extends AsyncTask<Void, Void, List<Comment>>
    {

        @Override
        protected List<Comment> doInBackground(Void... voids) {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            super.onPostExecute(comments);
            // After the user has left the screen there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
            // The adapter gets a copy, so later changes made to list on worker threads reach it
            // only through LoadDataAsyncTask's clear and addAll.
            commentListAdapter = new CommentListAdapter(getActivity(), R.layout.adapter_listview_comment, new ArrayList<Comment>(comments), listView);

            ptListView.setAdapter(commentListAdapter);
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {
        public LoadDataAsyncTask() {

        }

        @Override
        protected String doInBackground(Boolean... isRefresh) {
            // At the last page, a pull-up fetches nothing and only changes the release label, but
            // onPostExecute still reloads the adapter from list.
            if (page >= totalPage && !isRefresh[0]) {
                endlayout.setReleaseLabel("没有了");
            } else {
                getJsonData(isRefresh[0]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Shows the list that getJsonData filled on the worker thread.
            commentListAdapter.clear();
            commentListAdapter.addAll(list);
            ptListView.onRefreshComplete();
        }
    }
}
