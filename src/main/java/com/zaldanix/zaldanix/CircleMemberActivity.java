/*
 * Shows a paged grid of members: either a circle's members (ccid extra) or an activity's
 * applicants (acid extra), with pull-down to reload and pull-up for the next page. onCreate puts
 * the endpoint's fixed parameter into myMap. getJsonData adds the page number, posts through
 * HttpUtils.postRequest on a background thread and appends the parsed members to memberList.
 * InitAsyncTask performs the first load and creates the adapter; later LoadDataAsyncTask runs
 * refill that adapter from memberList. page, totalPage and memberList are shared between these
 * tasks and the refresh listener.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zaldanix.adapter.MemberAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Member;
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

public class CircleMemberActivity extends Activity {

    private GridView gridView;
    private MemberAdapter memberAdapter;
    private ArrayList<Member> memberList = new ArrayList<Member>();
    private CustomProgressDialog progressDialog;
    private String acid = null;
    private String ccid = null;
    private ILoadingLayout endlayout;
    private PullToRefreshGridView pullToRefreshGridView;
    /**
     * The last page requested; totalPage stays 0 until a response is parsed.
     */
    private int page = 1;
    private int totalPage;
    private Map<String,Object> myMap = new ConcurrentHashMap<String,Object>();
    private String url = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_member);
        progressDialog = ToolUntils.mask(this);
        progressDialog.show();
        Intent intent = getIntent();
        String title = intent.getStringExtra("member_title");
        acid = intent.getStringExtra("acid");
        ccid = intent.getStringExtra("ccid");
        // acid takes priority. With no acid the circle endpoint is used even if ccid is also null,
        // and with both extras present neither branch runs and url stays null.
        if(acid==null){
            myMap.put("ccid",ccid);
            url = Config.memberall;
        }else if(ccid == null){
            myMap.put("acid",acid);
            url = Config.activityapply;
        }



		TextView titleView = (TextView) findViewById(R.id.id_top_title);
		titleView.setText(title);

        pullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.grid_member);
        gridView = pullToRefreshGridView.getRefreshableView();
		new InitAsyncTask().execute();
        // BOTH enables pull-down reload and pull-up paging. endlayout is only the bottom, pull-up
        // loading layout, so its labels apply to paging.
        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
        endlayout = pullToRefreshGridView.getLoadingLayoutProxy(false,true);
        endlayout.setPullLabel("上拉加载更多...");
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                page = 1;
                // Passing true makes getJsonData clear memberList and restart from page 1.
                new LoadDataAsyncTask().execute(true);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // page holds the last page fetched. At page == totalPage the task still starts and
                // only changes the release label. Before a first page is parsed (totalPage 0) the
                // refresh only ends.
                if(page<=totalPage)
                    new LoadDataAsyncTask().execute(false);
                else
                    pullToRefreshGridView.onRefreshComplete();
            }
        });

		ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
		reBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }



    class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {
        @Override
        protected String doInBackground(Boolean... params) {
            // A second check, on the worker thread: for a pull-up with page already at totalPage
            // nothing is fetched, yet onPostExecute still reloads the adapter with the unchanged
            // list.
            if(page>=totalPage&&params[0]==false){
                endlayout.setReleaseLabel("没有了");
            }else {
                getJsonData(params[0]);
            }
        return "";
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Shows memberList, which getJsonData filled on the worker thread.
            memberAdapter.clear();
            memberAdapter.addAll(memberList);
            pullToRefreshGridView.onRefreshComplete();
        }
    }

    class InitAsyncTask extends AsyncTask<Void, Void, List<Member>> {
        @Override
        protected List<Member> doInBackground(Void... params) {
            return getJsonData(true);
        }
        @Override
        protected void onPostExecute(List<Member> members) {
            super.onPostExecute(members);
            // The adapter gets its own copy of the members, so it changes only through the clear
            // and addAll in LoadDataAsyncTask.
            memberAdapter = new MemberAdapter(CircleMemberActivity.this,R.layout.adapter_gridview_member,new ArrayList<Member>(members));
            pullToRefreshGridView.setAdapter(memberAdapter);
            progressDialog.dismiss();
        }
    }

    /**
     * act true restarts by clearing memberList and setting page to 1; false advances one page,
     * capped at totalPage. Example with totalPage 3: pulls starting from page 1 fetch page 2, then
     * page 3, each appended to memberList. A JSONException is only logged and the list is returned
     * as filled so far. totalPage is read before the items, so it updates even if an item fails.
     */
    private List<Member> getJsonData(Boolean act) {
        if(act){
            memberList.clear();page = 1;
        }else{
            if(page>=totalPage)
                page = totalPage;
            else
                page ++;
        }
        myMap.put("page",page);
        try {
            String jsonString = HttpUtils.postRequest(url,myMap);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            totalPage = jsonObject.getInt("totalPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Member member = new Member(jsonObject.getString("nick_name"),jsonObject.getString("user_head"),jsonObject.getString("uid"));
                memberList.add(member);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return memberList;
    }

    private void initData() {
        for(int i=0;i<30;i++){
            Member member = new Member("小小","",""+i);
            memberList.add(member);
        }
    }
}
