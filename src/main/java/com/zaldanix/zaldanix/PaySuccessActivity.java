/*
 * Post-payment screen that lists activities from Config.activity in a paged pull-to-refresh list.
 * CourseAsyncTask loads page 1 through getJsonData(true) on a worker thread and installs an
 * adapter built on a copy of the list. Pull-down and pull-up run LoadDataAsyncTask, which shows
 * the progress mask, refetches page 1 or fetches the next page into the shared list, and then
 * refills the adapter. page, totalPage and list are shared by the tasks, the refresh listeners and
 * the row click, which opens ActiveDetailActivity with the row's acid.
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
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldanix.adapter.ActiveAdapter;
import com.zaldanix.common.Active;
import com.zaldanix.common.Config;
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

/**
 * 支付成功页面，会推荐好的课程
 *
 */
public class PaySuccessActivity extends Activity {

	private PullToRefreshListView ptListView;
	private ListView mlistview;
	private ArrayList<Active> list = new ArrayList<Active>();
	private  ActiveAdapter activeAdapter;
	private String activeType;		//类型
	private Map<String, Object> myMap= new ConcurrentHashMap<String, Object>();

	private String url_active = Config.activity;
	/**
	 * Proxy for the bottom (pull-up) loading layout only; its release label is changed when no
	 * pages remain.
	 */
	private ILoadingLayout endlayout;
	private int page = 1; // 分页默认 第一页
	private int totalPage;
	private CustomProgressDialog progressDialog = null;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_success);
		progressDialog = ToolUntils.mask(this);
		progressDialog.show();
		ptListView = (PullToRefreshListView) findViewById(R.id.listView_active);
		mlistview = ptListView.getRefreshableView();
		new CourseAsyncTask().execute();
		//--------加载提示	
		ptListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 上拉加载的时候的布局设置
		endlayout = ptListView.getLoadingLayoutProxy(false, true);
		endlayout.setPullLabel("上拉加载更多...");
		//上下滑动监听器
		ptListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			//下拉
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// true makes getJsonData clear list and URLS and restart at page 1.
				new LoadDataAsyncTask().execute(true);
			}

			//上拉
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// totalPage is 0 until the first response arrives, so before that a pull-up only
				// ends the refresh.
				if (page <= totalPage) {
					new LoadDataAsyncTask().execute(false);
				} else {
					ptListView.onRefreshComplete();
				}
			}
		});

		ptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from list by position - 1, because the pull-to-refresh header occupies
				// position 0.
				Active ac = list.get(position-1);
				Intent intent = new Intent(PaySuccessActivity.this, ActiveDetailActivity.class);
				intent.putExtra("acid",ac.getId());
				startActivity(intent);
			}

		});
		ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
		reBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaySuccessActivity.this.finish();
			}
		});
	}



	/**
	 * Worker-thread fetch with the same paging as the reply list: act true resets to page 1, and
	 * false advances page up to totalPage, so page 2 of 3 becomes 3 and page 3 stays 3. Unlike the
	 * reply fetch, only page is posted. Parsed rows are appended to list and their images to the
	 * static URLS.
	 */
	private List<Active> getJsonData(Boolean act) {
		String jsonString;
		if (act) {
			list.clear();
			ActiveAdapter.URLS.clear();
			this.page = 1;
		}else{
			if (page>=totalPage) {
				page=totalPage;
			}else{
				page++;
			}
		}
		myMap.put("page",this.page);
		try {
			jsonString = HttpUtils.postRequest(url_active,myMap);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			totalPage = jsonObject.getInt("totalPage");
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				// The location argument joins city and area directly with no separator: city "X"
				// and area "Y" give "XY".
				Active active = new Active(
						jsonObject.getString("acid"),
						jsonObject.getString("ac_img"),
						jsonObject.getString("ac_cost"),
						jsonObject.getString("ac_name"),
						jsonObject.getString("city")+jsonObject.getString("area"),
						jsonObject.getString("ac_time"),
						"");
				list.add(active);
				// Keeps URLS parallel to list, one ac_img per row in the same order.
				ActiveAdapter.URLS.add(jsonObject.getString("ac_img"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A failed request (HttpUtils answers "") also lands here; the user is told, and this runs
			// on the worker thread, so the toast is shown from the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PaySuccessActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return list;
	}

	/**
	 * Appends ten fixed sample entries to list, numbered 0 to 9 in their last argument.
	 */
	private void initData() {
		for (int i = 0; i < 10; i++) {
			Active active = new Active("", "", "￥650起", "哈哈哈哈哈哈", "杭州 富阳", "10月18日", "" + i);
			list.add(active);
		}
	}

	/**
	 * 获取数据
	 */
	class CourseAsyncTask extends AsyncTask<String, Void, List<Active>> {

		@Override
		protected List<Active> doInBackground(String... strings) {
			return getJsonData(true);
		}

		@Override
		protected void onPostExecute(List<Active> actives) {
			super.onPostExecute(actives);
			// The adapter gets its own copy, so later worker-thread changes to list reach it only
			// through clear and addAll on the main thread.
			activeAdapter = new ActiveAdapter(PaySuccessActivity.this, R.layout.adapter_active_hot, new ArrayList<Active>(actives), mlistview);
			ptListView.setAdapter(activeAdapter);
			progressDialog.dismiss();
		}

	}

	/**
	 * 上拉下拉监听
	 */
	class LoadDataAsyncTask extends AsyncTask<Boolean, Void, String> {

		public LoadDataAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The mask is shown for every pull and dismissed in onPostExecute, including when
			// nothing was fetched.
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Boolean... params) {

			// A pull-up at or past the last page only changes the release label; a pull-down
			// always refetches.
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
			// Refills the adapter with the whole accumulated list, so appended pages show beneath
			// the earlier ones.
			activeAdapter.clear();
			activeAdapter.addAll(list);
			ptListView.onRefreshComplete();
			progressDialog.dismiss();
		}
	}




}
