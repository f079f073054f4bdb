/*
 * Shows one course's HTML description. getInstance stores the course id in the arguments, and
 * onCreateView reads it back and posts it with the app credentials to the course view URL. The
 * reply's data.cr_desc is then rendered with Html.fromHtml into the text view.
 */
package com.zaldanix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.zaldanix.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The course pager's detail page: the HTML description of one course.
 */
public class DetailFragment extends Fragment {
    private TextView cr_desc;
    private String courseId = "";
    private String url_desc = Config.classview;

    /**
     * Create the fragment through this factory: onCreateView reads the id from getArguments
     * without a null check.
     */
    public static DetailFragment getInstance(String courseId) {
        DetailFragment sf = new DetailFragment();
        Bundle b = new Bundle();
        b.putString("id", courseId);
        sf.setArguments(b);
        return sf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_detail, container, false);
        courseId = getArguments().getString("id");
        cr_desc = (TextView) view.findViewById(R.id.id_cr_desc);
        getData(url_desc, courseId);
        return view;
    }

    /**
     * 获取课程详情的数据
     */
    private void getData(String url, String courseId) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        // 设置参数
        rp.put("appid", Config.appid);
        rp.put("appkey", Config.appkey);
        rp.put("cr_id", courseId);
        // Only success is handled. A failed request leaves the description as the layout set it.
        httpClient.post(url, rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A reply without a data object or a cr_desc string throws JSONException,
                        // which is only printed, so the text stays unchanged.
                        JSONObject obj = response.getJSONObject("data");
                        cr_desc.setText(Html.fromHtml(obj.getString("cr_desc")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        });
    }
}
