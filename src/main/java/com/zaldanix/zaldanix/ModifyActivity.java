/*
 * Edits either the nickname or the sex, chosen by the "key" intent extra. Key 1 shows the nickname
 * field prefilled from "nickname"; any other value shows the sex row prefilled from "sex". Tapping
 * the sex row opens a two-choice dialog that writes the chosen label into sexTx. Save puts the
 * edited value into myMap, postrequest sends it together with appid, appkey and uid, and the
 * screen closes only when the JSON reply has code 1.
 */
package com.zaldanix.zaldanix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页的修改，修改昵称和性别。
 */
public class ModifyActivity extends BaseActivity {
	private TextView title;
	private EditText editText;
	private TextView saveText, sexTx;
	private String nickname,uid;
	/**
	 * 1 means nickname and 2 means sex. Any other value shows the sex row, but Save then adds no
	 * field to myMap.
	 */
	private int key;
	private LinearLayout nameLayout, sexLayout;
	/**
	 * Kept for the activity's lifetime, so a repeated Save resends whatever entries are already in
	 * it.
	 */
	private Map<String,Object> myMap= new ConcurrentHashMap<String,Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify);
		uid = User.uid(this);
		sexLayout = (LinearLayout) findViewById(R.id.id_sex_select);
		nameLayout = (LinearLayout) findViewById(R.id.id_nickname_layout);
		title = (TextView) findViewById(R.id.id_title);
		sexTx = (TextView) findViewById(R.id.id_sex);
		sexLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showListDialog();

			}
		});
		editText = (EditText) findViewById(R.id.id_text);
		saveText = (TextView) findViewById(R.id.id_save);
		Intent intent = getIntent();
		key = intent.getIntExtra("key", 0);
		if (key == 1) {
			title.setText("修改昵称");
			nickname = intent.getStringExtra("nickname");
			editText.setText(nickname);
			nameLayout.setVisibility(View.VISIBLE);
			sexLayout.setVisibility(View.GONE);
		} else {
			title.setText("修改性别");
			String sexStr = intent.getStringExtra("sex");
			sexTx.setText(sexStr);
			sexLayout.setVisibility(View.VISIBLE);
			nameLayout.setVisibility(View.GONE);
		}
		saveText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = editText.getText().toString();
				if (key == 1) {
					myMap.put("nick_name",str);
				} else if (key == 2) {
					String sex = sexTx.getText().toString();
					// Maps the label to a code: "男" gives 1, and anything else, including "女" or
					// an empty label, gives 2.
					int gender=1;
							if("男".equals(sex)){
								gender = 1;
							}else {
								gender = 2;
							}
					myMap.put("gender",gender);
				}
				postrequest(Config.change, myMap);

			}
		});
	}
	private void postrequest(String url, Map<String, Object> map) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("appid", Config.appid);
		params.put("appkey", Config.appkey);
		params.put("uid", uid);
		// These entries go in after the fixed appid, appkey and uid, so a same-named key would
		// replace one of them.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			params.put(e.getKey(), e.getValue());
		}
		// Only a JSON-object reply reaches this onSuccess override; on failure or any other reply
		// shape the screen stays open with no message.
		client.post(url, params, new JsonHttpResponseHandler(){
			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				int code = 0;
				try {
					code = response.getInt("code");

					// Any code other than 1 leaves the activity open with no message.
					if (code==1) {

						ModifyActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("性别：");
		// which indexes this array, so sexTx only ever gets "男" or "女" here, the labels the save
		// mapping checks.
		final String[] items = { "男", "女" };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sexTx.setText(items[which]);
			}
		});
		builder.show();
	}
	
	
}
