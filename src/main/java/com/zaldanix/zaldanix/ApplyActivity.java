/*
 * Shows the sign-up form for one activity, whose id arrives as the "acid" intent extra, and
 * submits it. onCreate masks the screen and calls getData. getData posts the app credentials,
 * User.uid and acid to Config.getdefault, then fills the activity name, time and a prefilled
 * mobile number from the response's "data" object. applySave receives the tapped View, checks the
 * contact and mobile fields, posts them with the remark to Config.applysave and maps the returned
 * "code" to a dialog. Both requests run asynchronously and report back through
 * JsonHttpResponseHandler callbacks.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyActivity extends Activity {

	private TextView ac_name,ac_time;
	private EditText mobile,remark,contact;
	private String acid;
	private int uid;
	/**
	 * getData posts to this endpoint to load the activity shown in the form; applySave posts to
	 * url_save instead.
	 */
	private String url = Config.getdefault;
	private String url_save = Config.applysave;
	private  CustomProgressDialog progressDialog  = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);
		// The mask stays up until getData's success callback parses the response or catches a
		// JSONException, or the request fails.
		progressDialog = ToolUntils.mask(this);
		progressDialog.show();
		ac_name = (TextView)findViewById(R.id.id_ac_name);
		ac_time = (TextView)findViewById(R.id.id_ac_time);
		mobile = (EditText)findViewById(R.id.id_mobile);
		remark = (EditText)findViewById(R.id.id_remark);
		contact = (EditText)findViewById(R.id.id_contact);
		Intent i = getIntent();
		// May be null if the starting intent has no such extra; it is passed to both requests as
		// given.
		acid = i.getStringExtra("acid");
		getData(url,acid);
		
		ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
		reBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	public void applySave(final View v){
		// The button stays unclickable while the request is in flight, so repeated taps send one
		// post. Each validation failure re-enables it, and so does a failed request or any
		// response whose "code" parses.
		v.setClickable(false);
		String contact_str = contact.getText().toString();
		String mobile_str = mobile.getText().toString();
		String remark_str = remark.getText().toString();
		// Only an exactly empty string fails, so whitespace-only input passes, and the remark is
		// never checked.
		if("".equals(contact_str)){
			Toast.makeText(this, "联系人不能为空", Toast.LENGTH_SHORT).show();
			v.setClickable(true);
		}else if("".equals(mobile_str)){
			Toast.makeText(this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
			v.setClickable(true);
		}else{
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params=new RequestParams();
			params.put("appid", Config.appid);
			params.put("appkey", Config.appkey);
			params.put("uid", User.uid);
			params.put("acid",acid);
			params.put("contact", contact_str);
			params.put("mobile", mobile_str);
			params.put("remark", remark_str);
			client.post(url_save, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode,
						Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode,headers,response);
					try {

						// Codes other than 99, 1 and 2 show no dialog but still reach the
						// re-enable step below.
						int code = response.getInt("code");

						// 99 and 2 both close this screen once the dialog is confirmed, while 1
						// opens PaySuccessActivity on top and leaves this screen in the back
						// stack.
						if(code==99){
							ToolUntils.createNormalDialog(ApplyActivity.this, "提示", "您已参加过该活动", "确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
						}else if(code == 1){
							ToolUntils.createNormalDialog(ApplyActivity.this, "提示", "信息提交成功", "确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(ApplyActivity.this,PaySuccessActivity.class);
									startActivity(intent);
								}
							}).show();
						}else if(code==2){
							ToolUntils.createNormalDialog(ApplyActivity.this, "提示", "信息提交失败", "确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
									
								}
							}).show();
						}
						v.setClickable(true);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Toast.makeText(ApplyActivity.this, "信息提交失败", Toast.LENGTH_SHORT).show();
					v.setClickable(true);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Failures whose body comes as a String rather than a JSONObject are routed to
					// the JSON failure path with a null body, so both kinds show the same toast
					// and re-enable the button.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
			});
		}
	}
	/**
	 * Loads the activity shown in the form from response.data: ac_time, ac_name and mobile, the
	 * last of which prefills the editable mobile field. If any of the three keys is absent, the
	 * exception skips the dismiss inside the try, so the catch dismisses the mask and shows a
	 * toast instead.
	 */
	private void getData(String url,String acid){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("appid", Config.appid);
		params.put("appkey", Config.appkey);
		params.put("uid", User.uid);
		params.put("acid",acid);
		client.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode,
					Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode,headers,response);
				try {

					JSONObject jsonObject = response.getJSONObject("data");

					ac_time.setText(jsonObject.getString("ac_time"));
					ac_name.setText(jsonObject.getString("ac_name"));
					mobile.setText(jsonObject.getString("mobile"));
					progressDialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					Toast.makeText(ApplyActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				}
				

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				progressDialog.dismiss();
				Toast.makeText(ApplyActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// String-bodied failures reuse the JSON failure path, so every failed load
				// dismisses the mask and shows the same toast.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});

    }
}
