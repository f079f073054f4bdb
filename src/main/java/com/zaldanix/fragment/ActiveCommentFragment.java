/*
 * Shows the paged comment list for one activity, whose id comes from the "id" argument.
 * InitAsyncTask fetches page 1 and builds the adapter from a copy of the shared list. Pull-down,
 * pull-up and Handler message 101 run LoadDataAsyncTask, which calls getJsonData in the background
 * and then refills the adapter from the whole accumulated list. getJsonData keeps the shared state
 * in sync: list, page, totalPage and the static CommentListAdapter.URLS. Tapping the comment box
 * opens LoginActivity when no uid is stored, otherwise EvaActivity with the activity id.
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
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.CommentListAdapter;
import com.zaldanix.common.Comment;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.EvaActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveCommentFragment extends Fragment {
    /**
     * Holds every comment fetched since the last refresh, across all pages; getJsonData returns
     * this same object.
     */
    private ArrayList<Comment> list;
    private CommentListAdapter commentListAdapter;
    private String acid;
    private String url_eva = Config.activityeva;
    private ListView listView;
    private PullToRefreshListView ptListView;
    /**
     * The last page requested, starting at 1.
     */
    private int page = 1;
    /**
     * Set from each response's "totalPage"; stays 0 until the first response.
     */
    private int totalPage;
    private ILoadingLayout endlayout;
    private CustomProgressDialog progressDialog;
    /**
     * Request parameters reused by every request; "page" and "acid" are overwritten before each
     * post.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<String, Object>();
    /**
     * Static, so it points to the handler made by the most recent onCreateView, and other screens
     * can reach it without a reference to this fragment.
     */
    public static Handler commentHandler;

    /**
     * onCreateView reads the id back from the "id" argument. A fragment made without this factory
     * has no arguments, so that read fails.
     */
    public static ActiveCommentFragment getInstance(String acid) {
        ActiveCommentFragment sf = new ActiveCommentFragment();
        Bundle b = new Bundle();
        b.putString("id", acid);
        sf.setArguments(b);
        return sf;
    }

    public ActiveCommentFragment() {
        this.list = new ArrayList<Comment>();
        this.acid = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_comment, container, false);
        progressDialog = ToolUntils.mask(getActivity());
        // Stays visible until InitAsyncTask's onPostExecute dismisses it.
        progressDialog.show();
        acid = getArguments().getString("id");
        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_comment);
        listView = ptListView.getRefreshableView();
        new InitAsyncTask().execute();
        // BOTH enables pull-down refresh and pull-up loading; the proxy below changes only the
        // bottom (end) labels.
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // getJsonData(true) resets page to 1 as well; this earlier reset also takes effect
                // before the task starts.
                page = 1;
                new LoadDataAsyncTask().execute(new Boolean[]{true});
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // totalPage is 0 until the first response arrives, so an early pull-up starts no
                // task (1 <= 0 is false) and only ends the refresh.
                if (page <= totalPage) {
                    new LoadDataAsyncTask().execute(new Boolean[]{false});
                } else {
                    ptListView.onRefreshComplete();
                }
            }
        });
        // 底部评论框
        EditText editText = (EditText) view.findViewById(R.id.id_active_comment);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("".equals(User.uid(getActivity()))) {
                    // 未登录,转登录页面
                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent1);
                } else {
                    Intent intent2 = new Intent(getActivity(), EvaActivity.class);
                    // EvaActivity receives the id under the "acid" extra.
                    intent2.putExtra("acid", acid);
                    startActivity(intent2);

                }
            }
        });
        // 在二级界面中评论后,重新加载当前页面
        commentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what 101 is handled; any other message is ignored.
                switch (msg.what) {
                case 101:
                    page = 1;
                    new LoadDataAsyncTask().execute(new Boolean[]{true});
                    break;
                }
            }
        };
        return view;
    }

    class InitAsyncTask extends AsyncTask<Void, Void, List<Comment>> {
        @Override
        protected List<Comment> doInBackground(Void... params) {
            // true means refresh, so the shared list is cleared and page 1 is fetched.
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<Comment> data) {
            super.onPostExecute(data);
            // If the fragment has been detached, the views are left untouched and the mask is not
            // dismissed.
            if (getActivity() == null) {
                return;
            }
            // The adapter holds a copy, so the ListView sees rows change only on the main thread.
            commentListAdapter = new CommentListAdapter(getActivity(), R.layout.adapter_listview_comment, new ArrayList<Comment>(data), listView);
            ptListView.setAdapter(commentListAdapter);
            progressDialog.dismiss();
        }
    }

    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

        public LoadDataAsyncTask() {
            super();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // Loading more when page has already reached totalPage sends no request, for example
            // page 3 of 3. onPostExecute still re-syncs the adapter and ends the refresh.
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
            // Replaces every row instead of appending, because list already holds all pages
            // fetched so far.
            commentListAdapter.clear();
            commentListAdapter.addAll(list);
            ptListView.onRefreshComplete();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Sets page and then posts one request. A refresh (act true) clears list and URLS and uses
     * page 1. Loading more moves to the next page, capped at totalPage: page 1 of 3 becomes 2, and
     * page 3 of 3 stays 3. A JSONException is only logged, so the returned list keeps whatever was
     * added before the failure.
     */
    private List<Comment> getJsonData(Boolean act) {
        // 判断是刷新还是加载,若为刷新,根据tag清除list中的值
        if (act) {
            list.clear();
            CommentListAdapter.URLS.clear();
            page = 1;
        } else {
            if (page >= totalPage) {
                page = totalPage;
            } else {
                page = page + 1;
            }
        }
        myMap.put("page", page);
        myMap.put("acid", acid);
        try {
            String postRequest = HttpUtils.postRequest(url_eva, myMap);
            JSONObject jsonObject = new JSONObject(postRequest);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Read before the loop, so totalPage is updated even if a later item fails to parse.
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Comment comment = new Comment(jsonObject.getString("head"), jsonObject.getString("nick_name"), jsonObject.getString("content"),
                        jsonObject.getString("time"), jsonObject.getString("aeid"));
                list.add(comment);
                // URLS is filled in step with list, so URLS.get(i) is the head image of comment i.
                CommentListAdapter.URLS.add(jsonObject.getString("head"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
