/*
 * Builds the profile tab. It inflates the layout, wires each menu row to this fragment's click
 * handler, and on every resume shows either a logged-in header or a prompt to log in, depending on
 * a stored uid. When a uid exists, getData posts it with the app credentials to the user-info
 * endpoint and fills the nickname and avatar from the reply. The about row opens directly; the
 * other rows re-read the uid through User and go to LoginActivity first when it is empty.
 */
package com.zaldanix.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.zaldanix.AboutActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.MineActiveActivity;
import com.zaldanix.zaldanix.MineCircleActivity;
import com.zaldanix.zaldanix.MineCourseActivity;
import com.zaldanix.zaldanix.MinePersonalActivity;
import com.zaldanix.zaldanix.MineProfessorActivity;
import com.zaldanix.zaldanix.MineReplyActivity;
import com.zaldanix.zaldanix.MineTopicActivity;
import com.zaldanix.zaldanix.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener {
    private View view;
    private LinearLayout mine_professor, mine_course, mine_reply, mine_circle,
            mine_topic, mine_about, mine_active, mine_personal;
    /**
     * onClick reuses this field for every navigation; it holds the last Intent it built.
     */
    private Intent intent;
    private LinearLayout login_layout, unlogin;
    private TextView loginstatus, nickname;
    private SharedPreferences sp;
    /**
     * An empty string marks the logged-out state; onResume and onClick both overwrite it before
     * use.
     */
    private String uid = "";
    private ImageView profileImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_mine, container, false);
        // initEvent reads the view field, so it must run after the inflate above has assigned it.
        initEvent();
        login_layout = (LinearLayout) view.findViewById(R.id.id_login_layout);
        unlogin = (LinearLayout) view.findViewById(R.id.id_unLogin);
        ImageView tip = (ImageView) view.findViewById(R.id.id_todo);
        loginstatus = (TextView) view.findViewById(R.id.id_to_login);
        nickname = (TextView) view.findViewById(R.id.id_nickname);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        // Both of these icons only show a short toast and open no screen.
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "该功能正在开发中", Toast.LENGTH_SHORT).show();
            }
        });
        ImageView build = (ImageView) view.findViewById(R.id.id_buid);
        build.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "该功能正在开发中", Toast.LENGTH_SHORT).show();
            }
        });
        // Tapping the logged-out prompt opens LoginActivity; because onResume re-reads the stored
        // uid, the header switches to the logged-in layout when the user comes back after logging
        // in.
        unlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume rather than once in onCreateView, so a login or logout made on
        // another screen shows as soon as this tab is visible again.
        sp = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        uid = sp.getString("uid", "");
        if("".equals(uid))
        {
            unlogin.setVisibility(View.VISIBLE);
            login_layout.setVisibility(View.GONE);
        }
        else
        {
            // The request is asynchronous, so the logged-in layout appears at once and the
            // nickname and avatar are filled in when the reply arrives.
            getData();
            login_layout.setVisibility(View.VISIBLE);
            unlogin.setVisibility(View.GONE);
        }
    }

    /**
     * Posts appid, appkey and the current uid as form parameters; the reply is read as a "data"
     * object holding "head" (the avatar URL) and "nick_name".
     */
    private void getData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("uid", uid);
        client.post(Config.userinfo, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The reply can arrive after the fragment has been detached; getActivity then
                // returns null, and the Glide call and the view updates are skipped.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    String url = jsonObject.getString("head");
                    nickname.setText(jsonObject.getString("nick_name"));
                    // If the avatar URL cannot be loaded, Glide shows the bundled head_portrait
                    // image instead.
                    Glide.with(getActivity()).load(url).error(R.mipmap.head_portrait).into(profileImage);
                } catch (JSONException e) {
                    // A missing key leaves the header unchanged and only logs the stack trace.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers this fragment as the listener for all eight menu rows, so every tap lands in
     * onClick and is told apart by view id.
     */
    private void initEvent() {
        mine_course = (LinearLayout) view.findViewById(R.id.id_mine_course);
        mine_professor = (LinearLayout) view.findViewById(R.id.id_mine_professor);
        mine_course.setOnClickListener(this);
        mine_professor.setOnClickListener(this);

        mine_reply = (LinearLayout) view.findViewById(R.id.id_mine_reply);
        mine_reply.setOnClickListener(this);
        mine_circle = (LinearLayout) view.findViewById(R.id.id_mine_circle);
        mine_circle.setOnClickListener(this);
        mine_topic = (LinearLayout) view.findViewById(R.id.id_mine_topic);
        mine_topic.setOnClickListener(this);
        mine_active = (LinearLayout) view.findViewById(R.id.id_mine_active);
        mine_active.setOnClickListener(this);
        mine_personal = (LinearLayout) view.findViewById(R.id.id_mine_personal);
        mine_personal.setOnClickListener(this);
        mine_about = (LinearLayout) view.findViewById(R.id.id_mine_about);
        mine_about.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The about page is the only destination reachable without being logged in.
        if (v.getId() == R.id.id_mine_about) {
            this.intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(this.intent);
        } else {
            // Fetches the uid again instead of using the value read in onResume, since the login
            // state may have changed while the tab was visible.
            uid = User.uid(getActivity());
            if ("".equals(uid)) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            } else {
                // Each remaining row id maps to one activity; the chosen Intent is kept in the
                // intent field and started after the switch.
                switch (v.getId()) {
                    case R.id.id_mine_personal:
                        this.intent = new Intent(getActivity(), MinePersonalActivity.class);
                        break;
                    case R.id.id_mine_course:
                        this.intent = new Intent(getActivity(), MineCourseActivity.class);
                        break;
                    case R.id.id_mine_professor:
                        this.intent = new Intent(getActivity(), MineProfessorActivity.class);
                        break;
                    case R.id.id_mine_reply:
                        this.intent = new Intent(getActivity(), MineReplyActivity.class);
                        break;
                    case R.id.id_mine_circle:
                        this.intent = new Intent(getActivity(), MineCircleActivity.class);
                        break;
                    case R.id.id_mine_topic:
                        this.intent = new Intent(getActivity(), MineTopicActivity.class);
                        break;
                    case R.id.id_mine_active:
                        this.intent = new Intent(getActivity(), MineActiveActivity.class);
                        break;
                }
                startActivity(this.intent);
            }
        }
    }
}
