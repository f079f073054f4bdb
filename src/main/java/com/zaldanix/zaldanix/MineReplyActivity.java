/*
 * Shows the reply records fetched for the stored uid in a pull-to-refresh list that is paged from
 * the server. onCreate shows a progress mask and starts InitAsyncTask. That task's worker calls
 * getJsonData(true) to fill the shared list with page 1, then builds the adapter on the main
 * thread and dismisses the mask. Pull-down and pull-up start LoadDataAsyncTask, which either
 * reloads page 1 or appends the next page into the same list and then refills the adapter from it.
 * page and totalPage are shared by the tasks and the listeners, and tapping a row opens the
 * reply's detail by its id.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.ReplyAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Reply;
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

public class MineReplyActivity extends Activity {

	private ListView listView;
	private PullToRefreshListView ptListView;
	private ArrayList<Reply> list = new ArrayList<Reply>();
	private ReplyAdapter  replyAdapter;
	private ILoadingLayout endlayout;//底部布局
	private int page = 1; // 分页默认
	private int totalPage;
	private Map<String,Object> myMap= new ConcurrentHashMap<String,Object>();

	private CustomProgressDialog progressDialog;	//显示圆圈
	private String uid="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_reply);
		uid = User.uid(this);
		// With no stored uid the login screen is started, but this activity carries on and fetches
		// with the empty uid.
		if("".equals(uid)) {
			Intent intent =  new Intent(this,LoginActivity.class);
			startActivity(intent);
		}
		// The mask stays up until InitAsyncTask's onPostExecute dismisses it.
		progressDialog = ToolUntils.mask(this);
		progressDialog.show();
		ptListView = (PullToRefreshListView) findViewById(R.id.listView_reply);
		listView = ptListView.getRefreshableView();

		ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh header takes row position 0, so the first reply arrives as
				// position 1, hence position - 1 below.
				Intent intent = new Intent(MineReplyActivity.this, ReplyDetailActivity.class);
				// The shown adapter, not list, which a pending fetch may be refilling.
				intent.putExtra("id", replyAdapter.getItem(position - 1).getId());
				startActivity(intent);
			}
		});
		// Runs page 1 on a worker thread; replyAdapter exists only once this task's onPostExecute
		// has run.
		new InitAsyncTask().execute();

		ptListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 上拉加载的时候的布局设置
		endlayout = ptListView.getLoadingLayoutProxy(false, true);
		endlayout.setPullLabel("上拉加载更多...");

		// 上下滑动监听器
		ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// true makes getJsonData clear everything and restart from page 1.
				new LoadDataAsyncTask().execute(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// totalPage stays 0 until the first response is parsed, so before that a pull-up
				// only ends the refresh.
				if (page <= totalPage) {
					new LoadDataAsyncTask().execute(false);
				} else {
					ptListView.onRefreshComplete();
				}
			}
		});
		ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
		reBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MineReplyActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	/**
	 * Runs on a worker thread. With act true it clears list and the static URLS and resets page to
	 * 1. With false it advances page, but never past totalPage: with totalPage 3, page 2 becomes 3
	 * while page 3 stays 3. It then posts page and uid and appends the parsed rows.
	 */
	private List<Reply> getJsonData(Boolean act) {
		String jsonString;
		if (act) {
			list.clear();
			// URLS holds one head_url per row in list, in the same order, so both are cleared
			// together.
			ReplyAdapter.URLS.clear();
			this.page = 1;
		}else{
			if (page>=totalPage) {
				page=totalPage;
			}else{
				page++;
			}
		}
		myMap.put("page",this.page);
		myMap.put("uid",uid);
		try {
			// Blocking network call, which is why every caller is an AsyncTask's doInBackground.
			jsonString = HttpUtils.postRequest(Config.consult_list,myMap);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			// Each response refreshes totalPage, and the pull-up checks compare page against it.
			totalPage = jsonObject.getInt("totalPage");
			Reply reply;
			Boolean isreply =false;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				// A reply counts as answered when recontent is non-empty; isreply carries that
				// flag into the Reply.
				if("".equals(jsonObject.getString("recontent"))) {
					isreply = false;
				}else {
					isreply = true;
				}
				reply = new Reply(jsonObject.getString("id"), jsonObject.getString("title"), jsonObject.getString("time"),
						jsonObject.getString("content"), jsonObject.getString("pf_name"),jsonObject.getString("retime"),jsonObject.getString("recontent"),jsonObject.getString("head_url"),isreply);
				list.add(reply);
				ReplyAdapter.URLS.add(jsonObject.getString("head_url"));
			}
		}  catch (JSONException e) {
			// A parse failure keeps the rows added before it, and page has already been moved.
			e.printStackTrace();
		}
		// Always the same list instance; the adapter holds a copy that changes only on the main
		// thread.
		return list;
	}


	/**
	 * 上拉下拉监听
	 */
	class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

		public LoadDataAsyncTask() {
		}

		@Override
		protected String doInBackground(Boolean... params) {

			// A pull-up at or past the last page fetches nothing and only changes the release
			// label; a pull-down always refetches.
			if (page >= totalPage && !params[0]) {
				endlayout.setReleaseLabel("没有了");
			} else {
				getJsonData(params[0]);
			}
			return "";
		}
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The adapter is refilled on the main thread with the whole accumulated list, not just
			// the newly fetched page.
			replyAdapter.clear();
			replyAdapter.addAll(list);
			ptListView.onRefreshComplete();
		}
	}

	/**
	 * 加载数据
	 */
	class InitAsyncTask extends AsyncTask<Void, Void, List<Reply>> {

		@Override
		protected List<Reply> doInBackground(Void... voids) {
			return getJsonData(true);
		}

		@Override
		protected void onPostExecute(List<Reply> replies) {
			super.onPostExecute(replies);
			replyAdapter = new ReplyAdapter(MineReplyActivity.this, R.layout.adapter_mine_reply, new ArrayList<Reply>(replies),
					listView);
			ptListView.setAdapter(replyAdapter);
			progressDialog.dismiss();
		}

	}



}
