/*
 * Shows one course's teacher and course details and drives a button that logs in, plays or buys.
 * getInstance stores the course id in the arguments, and onCreateView binds the views, reads that
 * id and the user id, then posts them to Config.classview through getPic. The response handler
 * fills the text views and the teacher image and stores is_pay, is_fee, cr_type, videoId and
 * cr_vid. The button's click reads those fields, so until the response arrives it treats the
 * course as neither free nor paid. After a full parse, message 100 is sent to
 * CourseActivity.handler.
 */
package com.zaldanix.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.CourseActivity;
import com.zaldanix.zaldanix.ActivePayActivity;
import com.zaldanix.zaldanix.VideoActivity;
import com.zaldanix.zaldanix.LiveActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是课程 主页后面的一个Fragment
 */
public class InfoFragment extends Fragment {

    public static Handler handler;
    /**
     * Each text view is named after the response key it shows, and all of them are filled in
     * getPic's onSuccess.
     */
    private TextView pf_name, pf_desc, pf_fans, pf_score,
            pf_classrooms, cr_theme, cr_view_total, cr_score,
            cr_class_time, cr_period_time, cr_type_name, cr_fee;
    private ImageView imageView;
    private Button payBtn;
    /**
     * is_pay and is_fee are boxed and stay null until getPic's response sets them. is_fee is also
     * left unset when cr_is_free is neither "1" nor "2". A click counts null as false.
     */
    private Boolean is_pay;
    private Boolean is_fee;
    /**
     * "" means no user is logged in; it is read from User at creation for the request and again on
     * each click.
     */
    private String uid;
    /**
     * Set from the response; play() opens VideoActivity only when it equals "2".
     */
    private String cr_type;
    private String courseId;
    private Dialog dialog;
    /**
     * videoId holds the response's cr_url and cr_vid the response's cr_vid; both are "" until the
     * response arrives and are passed as "vid" to the player that play() picks.
     */
    private String videoId = "";
    private String cr_vid = "";
    private String url = Config.classview;

    /**
     * The only way shown to set the "id" argument; onCreateView reads getArguments() directly, so
     * a fragment made without arguments would fail there.
     */
    public static InfoFragment getInstance(String id) {
        InfoFragment p = new InfoFragment();

        Bundle b = new Bundle();
        b.putString("id", id);
        p.setArguments(b);

        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_info, container, false);

        imageView = (ImageView) view.findViewById(R.id.id_pf_head);
        pf_name = (TextView) view.findViewById(R.id.id_pf_name);
        pf_desc = (TextView) view.findViewById(R.id.id_pf_desc);
        pf_fans = (TextView) view.findViewById(R.id.id_pf_fans);
        pf_score = (TextView) view.findViewById(R.id.id_pf_score);
        pf_classrooms = (TextView) view.findViewById(R.id.id_pf_classrooms);
        cr_theme = (TextView) view.findViewById(R.id.id_cr_theme);
        cr_view_total = (TextView) view.findViewById(R.id.id_cr_view_total);
        cr_score = (TextView) view.findViewById(R.id.id_cr_score);
        cr_period_time = (TextView) view.findViewById(R.id.id_cr_period_time);
        cr_class_time = (TextView) view.findViewById(R.id.id_cr_class_time);
        cr_type_name = (TextView) view.findViewById(R.id.id_cr_type_name);
        cr_fee = (TextView) view.findViewById(R.id.id_fee);
        payBtn = (Button) view.findViewById(R.id.pay);
        // Course id from getInstance, used by getPic and passed on to ActivePayActivity.
        courseId = getArguments().getString("id");
        uid = User.uid(getActivity());
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uid = User.uid(getActivity());
                // Three outcomes: no user opens LoginActivity; a free course (cr_is_free "1") or a
                // bought one plays; anything else, e.g. cr_is_free "2" with ispay false, opens
                // ActivePayActivity.
                if ("".equals(uid)) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else if (Boolean.TRUE.equals(is_fee) || Boolean.TRUE.equals(is_pay)) {
                    // A mobile connection asks for confirmation before playing. Any other type
                    // plays right away.
                    int connectedType = ToolUntils.getConnectedType(getActivity());
                    if (connectedType == ConnectivityManager.TYPE_MOBILE) {
                        // Confirm calls play(); cancel only closes the dialog.
                        dialog = ToolUntils.createConfirmDialog(getActivity(), "提示", "您当前使用的是非Wifi环境，是否继续播放", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                play();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        play();
                    }
                } else {
                    // Passes the same courseId this screen was opened with.
                    Intent intent = new Intent(getActivity(), ActivePayActivity.class);
                    intent.putExtra("courseId", courseId);
                    startActivity(intent);
                }

            }
        });
        getPic(url, courseId);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void play() {
        // A cr_type of "2" plays cr_url through VideoActivity with request code 1. Any other
        // value, including null before the response, opens LiveActivity with cr_vid.
        if ("2".equals(cr_type)) {
            Intent playUrlFull = new Intent(getActivity(), VideoActivity.class);
            playUrlFull.putExtra("vid", videoId);
            // Request code 1 is the only one used here.
            startActivityForResult(playUrlFull, 1);
        } else {
            Intent intent = new Intent(getActivity(), LiveActivity.class);
            intent.putExtra("vid", cr_vid);
            startActivity(intent);
        }
    }

    /**
     * Posts the course id and the uid read at creation; the server's ispay answer refers to that
     * uid.
     */
    private void getPic(final String url, String courseId) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("cr_id", courseId);
        params.put("uid", uid);
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // After the user has left the screen there is nothing to fill.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    String url = jsonObject.getString("pf_head");
                    pf_name.setText(jsonObject.getString("pf_name"));
                    pf_classrooms.setText(jsonObject.getString("pf_classrooms"));
                    pf_score.setText(jsonObject.getString("pf_score"));
                    pf_fans.setText(jsonObject.getString("pf_fans"));
                    pf_desc.setText(jsonObject.getString("pf_desc"));
                    cr_theme.setText(jsonObject.getString("cr_theme"));
                    cr_score.setText(jsonObject.getString("cr_score"));
                    cr_view_total.setText(jsonObject.getString("cr_view_total"));
                    cr_type_name.setText(jsonObject.getString("cr_type_name"));
                    cr_class_time.setText(jsonObject.getString("cr_class_time"));
                    cr_period_time.setText(jsonObject.getString("cr_period_time"));
                    // getBoolean throws if ispay is missing, leaving the fields below unset and
                    // message 100 unsent, while the texts above stay filled.
                    is_pay = jsonObject.getBoolean("ispay");
                    cr_type = jsonObject.getString("cr_type");
                    videoId = jsonObject.getString("cr_url");
                    cr_vid = jsonObject.getString("cr_vid");
                    // cr_is_free "1" marks the course free ("免费", play label); "2" marks it
                    // priced, with ispay choosing between "已购买过" plus play and the cost plus a buy
                    // label; any other value leaves is_fee and these labels as they were.
                    if ("1".equals(jsonObject.getString("cr_is_free"))) {
                        cr_fee.setText("免费");
                        is_fee = true;
                        payBtn.setText("立刻播放");
                    } else if ("2".equals(jsonObject.getString("cr_is_free"))) {
                        // is_pay was set above from getBoolean, so unboxing here cannot meet null.
                        if (is_pay) {
                            is_fee = false;
                            cr_fee.setText("已购买过");
                            payBtn.setText("立刻播放");
                        } else {
                            cr_fee.setText(jsonObject.getString("cr_cost")+"￥");
                            is_fee = false;
                            payBtn.setText("立刻购买");
                        }
                    }
                    // Loads the teacher's head image from pf_head, showing R.mipmap.head_portrait
                    // if the load fails; this url is the local string, not the method parameter.
                    Glide.with(getActivity()).load(url).error(R.mipmap.head_portrait).into(imageView);
                    // Sent only after every key above has parsed.
                    CourseActivity.handler.sendEmptyMessage(100);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 网络请求数据
     */
    class LoadNetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CourseActivity.handler.sendEmptyMessage(1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getPic(url, courseId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
