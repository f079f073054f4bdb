/*
 * Shows one activity's description and an apply button. onCreateView reads the id from the "id"
 * argument and posts appid, appkey and acid to Config.activitydesc with AsyncHttpClient. When the
 * response arrives, it renders data.ac_desc as HTML into the description view. The button opens
 * LoginActivity when no uid is stored; otherwise it sends message 1 to the static
 * ActiveDetailActivity.handler.
 */
package com.zaldanix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.zaldanix.ActiveDetailActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveDetailFragment extends Fragment {
    private TextView ac_desc;
    private String acid = "";
    private String url_desc = Config.activitydesc;

    public static ActiveDetailFragment getInstance(String acid) {
        ActiveDetailFragment sf = new ActiveDetailFragment();
        Bundle b = new Bundle();
        b.putString("id", acid);
        sf.setArguments(b);
        return sf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_detail, container, false);
        acid = getArguments().getString("id");
        ac_desc = (TextView) view.findViewById(R.id.id_ac_desc);
        Button applyBtn = (Button) view.findViewById(R.id.id_btn_con);
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("".equals(User.uid(getActivity()))) {
                    // 未登录,转登录页面
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    // 已登录,确认报名
                    ActiveDetailActivity.handler.sendEmptyMessage(1);
                }
            }
        });
        // The request is asynchronous: the view is returned at once, and the text is filled in
        // later by the success callback.
        getData(url_desc, acid);
        return view;
    }

    /**
     * 获取活动详情的数据
     */
    private void getData(String url, String acid) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        // 设置参数
        rp.put("appid", Config.appid);
        rp.put("appkey", Config.appkey);
        rp.put("acid", acid);
        httpClient.post(url, rp, new JsonHttpResponseHandler() {
                // The parsed "data" object is kept as a field of this handler for the duration of
                // the callback.
                JSONObject obj;
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        obj = response.getJSONObject("data");
                        // Html.fromHtml turns the markup into styled text. If "data" or "ac_desc"
                        // is missing, the JSONException is logged and the text stays unchanged.
                        ac_desc.setText(Html.fromHtml(obj.getString("ac_desc")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        });
    }
}
