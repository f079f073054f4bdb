/*
 * Shows a paged, pull-to-refresh list of circle topics for the current user: either topics they
 * created or topics they follow, chosen by the "key" argument set in getInstance. getJsonData
 * makes the blocking request on a worker thread, resets or advances the shared page counter, and
 * records totalPage from the reply. CourseAsyncTask loads page 1 on each resume and builds a fresh
 * adapter over the shared list. LoadDataAsyncTask handles pull-down refresh and pull-up paging but
 * only notifies that adapter, so it relies on CourseAsyncTask having finished first. Tapping a row
 * opens the topic detail screen with its ctid.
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
import com.zaldanix.adapter.CircleTopicAdapter;
import com.zaldanix.common.CircleTopic;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.CircleTopicDetailActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineTopicFragment extends Fragment
{

    /**
     * This list is handed to the adapter; it is modified only in onResume and in the two tasks'
     * onPostExecute, all on the main thread.
     */
    private ArrayList<CircleTopic> list = new ArrayList<>();

    private PullToRefreshListView ptListView;
    private ListView mlistview;
    private String listType;
    //当前要加载的页数
    private int page = 1;
    private String url = null;
    private CircleTopicAdapter topicAdapter;
    // 加载进度显示框
    private CustomProgressDialog progressDialog = null;
    private ILoadingLayout endlayout;
    /**
     * Set from each reply's "totalPage" and left at 0 until the first reply is parsed.
     */
    private int totalPage;
    /**
     * Request parameters reused across calls; getJsonData overwrites page and uid before each
     * post, from AsyncTask worker threads.
     */
    private Map<String, Object> myMap = new ConcurrentHashMap<>();//集合
    private String uid = "";

    /**
     * Stores the list type ("create" or "fav") under the "key" argument, which onCreateView reads
     * back.
     */
    public static MineTopicFragment getInstance(String id)
    {
        MineTopicFragment mineTopicFragment = new MineTopicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", id);
        mineTopicFragment.setArguments(bundle);
        return mineTopicFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mine_topic, container, false);
        listType = getArguments().getString("key");
        progressDialog = ToolUntils.mask(getActivity());
        // The dialog stays up until CourseAsyncTask's onPostExecute dismisses it.
        progressDialog.show();
        ptListView = (PullToRefreshListView) view.findViewById(R.id.listView_mine_topic);
        mlistview = ptListView.getRefreshableView();
        uid = User.uid(getActivity());
        // With no uid the login screen is opened, but the setup below still runs, so the list is
        // wired up when the user returns.
        if ("".equals(uid))
        {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
        // Any other listType leaves url null.
        if ("create".equals(listType))
        {
            url = Config.topicmine;
        } else if ("fav".equals(listType))
        {
            url = Config.topicfocus;
        }

        // BOTH enables pull-down (refresh from page 1) and pull-up (next page); only the pull-up
        // end's labels are customised, through endlayout.
        ptListView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = ptListView.getLoadingLayoutProxy(false, true);
        endlayout.setPullLabel("上拉加载更多...");
        // 使listview加入监听
        ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                new LoadDataAsyncTask(true).execute(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // totalPage is 0 until the first response is parsed, so pull-up only ends the
                // refresh before then.
                if (page <= totalPage)
                    new LoadDataAsyncTask(false).execute(false);
                else
                    ptListView.onRefreshComplete();
            }
        });
        ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The position is shifted by one, so the row at position 1 maps to the first topic
                // in list.
                CircleTopic topic = list.get(i - 1);
                Intent intent = new Intent(getActivity(), CircleTopicDetailActivity.class);
                intent.putExtra("ctid", topic.getId());
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing before the reload keeps a return from a detail screen from appending a second
        // copy of page 1; notifying the old adapter keeps it in step with the empty list until the
        // new adapter is set.
        list.clear();
        if (topicAdapter != null)
        {
            topicAdapter.notifyDataSetChanged();
        }
        new CourseAsyncTask().execute();

    }

    // 返回一个集合对象
    private List<CircleTopic> getJsonData(Boolean act)
    {
        // Passing true resets to page 1; passing false advances one page but never beyond
        // totalPage. For example, page 2 of 3 becomes page 3, and a further call stays at 3 and
        // fetches the last page again. This method does network and JSON work, so it is called
        // only from the tasks' doInBackground.
        List<CircleTopic> pList = new ArrayList<>();
        if (act)
        {
            page = 1;
        } else if (page >= totalPage)
        {
            page = totalPage;
        } else
        {
            page++;
        }
        myMap.put("page", page);
        myMap.put("uid", uid);
        try
        {
            String jsonString = HttpUtils.postRequest(url, myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject json = jsonArray.getJSONObject(i);
                CircleTopic circleTopic = new CircleTopic(json.getString("ctid"), json.getString("ct_title"),
                        json.getString("nick_name"), json.getString("ct_time"), json.getString("ct_like"),
                        json.getString("ct_reply"), json.getString("ct_content"), json.getString("user_head"));
                pList.add(circleTopic);
            }
        } catch (JSONException e)
        {
            // On a JSON error, the topics parsed so far are still returned, and totalPage keeps
            // its previous value if the error came before it was read.
            e.printStackTrace();
        }
        return pList;
    }

    // 内部类
    class CourseAsyncTask extends AsyncTask<String, Void, List<CircleTopic>>
    {
        /**
         * Always requests page 1 and resets page, which is why onResume can clear the list before
         * starting this task.
         */
        @Override
        protected List<CircleTopic> doInBackground(String... params)
        {
            return getJsonData(true);
        }

        @Override
        protected void onPostExecute(List<CircleTopic> circleTopics)
        {
            super.onPostExecute(circleTopics);
            // Skips all view work once the fragment is detached.
            if (getActivity() == null)
            {
                return;
            }
            list.addAll(circleTopics);

            // A new adapter is built on every resume, and LoadDataAsyncTask notifies whichever
            // adapter is current.
            topicAdapter = new CircleTopicAdapter(getActivity(), R.layout.adapter_listview_circletopic, list, mlistview);
            ptListView.setAdapter(topicAdapter);
            topicAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }

    }

    /**
     * isRefresh is passed both to the constructor and as the execute argument: the field decides
     * whether onPostExecute clears the list, and the argument decides which page getJsonData
     * fetches.
     */
    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, List<CircleTopic>>
    {
        private Boolean isRefresh;

        public LoadDataAsyncTask(Boolean isRefresh)
        {
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected List<CircleTopic> doInBackground(Boolean... params)
        {
            List<CircleTopic> items = null;
            // On a pull-up at the last page, no request is made and null is returned; with page 3
            // of 3, only the release label changes.
            if (page >= totalPage && !params[0])
            {
                endlayout.setReleaseLabel("没有了");
            } else
            {
                items = getJsonData(params[0]);
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<CircleTopic> result)
        {
            super.onPostExecute(result);
            // A refresh replaces the list with the new page 1 instead of appending to it.
            if (isRefresh)
            {
                list.clear();
            }
            if (result != null)
                list.addAll(result);
            topicAdapter.notifyDataSetChanged();
            // Ends the pull gesture's spinner in every case, including a null result.
            ptListView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }
}
