/*
 * Lets the user pick interest tags on a grid and saves the choice. InitAsyncTask runs getData in
 * the background, whose blocking post fills list with every tag, each marked checked when the user
 * already has it. It also seeds checkList with the checked ids, and then onPostExecute attaches
 * the adapter. A tap toggles a tag's flag and its id in checkList. The OK button joins checkList
 * with ToolUntils.listToString and posts the result to Config.hobbysave. A "params" extra sets
 * type to 1, which hides the skip link and makes a successful save simply close this screen;
 * otherwise both save and skip start MainActivity and finish StageActivity.stageActivity.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.adapter.InterestsAdapter;
import com.zaldanix.common.Config;
import com.zaldanix.common.Interests;
import com.zaldanix.common.User;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag选择页面
 */
public class InterestsActivity extends BaseActivity {

    private GridView gridView;
    private InterestsAdapter interestsAdapter;
    /**
     * The "data" object of the last hobby reply; set to null when the request fails.
     */
    private JSONObject jsonObject;
    /**
     * One Interests per entry of the "all" array, in reply order; the grid positions index it
     * directly.
     */
    private List<Interests> list = new ArrayList<>();
    /**
     * Ids of the checked tags; sent as the "hobby" parameter when OK is pressed.
     */
    private List<String> checkList = new ArrayList<>();
    private String uid;
    /**
     * 1 when launched with a "params" extra, otherwise 0; decides where a successful save leads.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interests);
        gridView = (GridView) findViewById(R.id.id_interests_grid);
        uid = User.uid(this);

        new InitAsyncTask().execute();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Interests interests = list.get(position);
                if (interests.getIsCheck()) {
                    interests.setIsCheck(false);
                    // List.remove(Object) drops the first equal id, which keeps checkList in step
                    // with the flag.
                    checkList.remove(interests.getId());
                } else {
                    interests.setIsCheck(true);
                    checkList.add(interests.getId());
                }
                // Redraws the grid so the cell shows its new flag.
                interestsAdapter.notifyDataSetChanged();
            }
        });

        TextView jump = (TextView) findViewById(R.id.id_jump);

        // Only whether the extra is present matters; its value is never used.
        String params = getIntent().getStringExtra("params");
        if (params != null) {
            type = 1;
            jump.setVisibility(View.GONE);
        } else {
            jump.setVisibility(View.VISIBLE);
        }
        jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InterestsActivity.this, MainActivity.class);
                startActivity(intent);
                // Closes the stage screen held in StageActivity.stageActivity as well as this one,
                // leaving MainActivity on top.
                StageActivity.stageActivity.finish();
                finish();
            }
        });

        Button btn = (Button) findViewById(R.id.id_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until onPostExecute sets the adapter, the task may still be refilling checkList.
                if (interestsAdapter == null) {
                    return;
                }
                String tagStr = ToolUntils.listToString(checkList);
                sendData(tagStr);
            }
        });
    }

    /**
     * The post is asynchronous; the reply's "code" is read as text and only "1" counts as success.
     */
    private void sendData(String tagStr) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("hobby", tagStr);
        params.put("uid", uid);
        client.post(Config.hobbysave, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            String code = response.getString("code");
                            if ("1".equals(code)) {
                                Intent intent1 = new Intent(InterestsActivity.this, MainActivity.class);
                                // With type 1 the screen only closes, returning to whatever
                                // launched it.
                                if (type == 1) {
                                    finish();
                                } else {
                                    startActivity(intent1);
                                    StageActivity.stageActivity.finish();
                                    finish();
                                }
                            } else {
                                // Any code other than "1" shows this toast; a failed request shows
                                // nothing, since onFailure only calls super.
                                ToolUntils.showToast(InterestsActivity.this, "提交失败，请检查网络");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                });
    }

    /**
     * SyncHttpClient runs the handler before post returns, so the jsonObject returned here is the
     * one the handler just set; this must run off the main thread. checkList is cleared first,
     * while list is only ever appended to.
     */
    private JSONObject getData() {
        checkList.clear();
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("uid", uid);
        client.post(Config.hobby, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            jsonObject = response.getJSONObject("data");
                            JSONArray arrTag = jsonObject.getJSONArray("all");
                            JSONArray userTag = jsonObject.getJSONArray("user");
                            // Example: with "all" holding ids "3" and "7" and "user" holding
                            // hobby_id "7", list gets 3 unchecked and 7 checked, and checkList
                            // becomes ["7"].
                            if (arrTag.length() > 0) {
                                for (int i = 0; i < arrTag.length(); i++) {
                                    JSONObject tag = arrTag.getJSONObject(i);
                                    Boolean checked = false;
                                    for (int j = 0; j < userTag.length(); j++) {
                                        String ch = userTag.getJSONObject(j).getString("hobby_id");
                                        if (ch.equals(tag.getString("id"))) {
                                            checked = true;
                                            // A temporary Interests is built only to pass the id
                                            // through getId into checkList.
                                            Interests interests = new Interests();
                                            interests.setId(ch);
                                            checkList.add(interests.getId());
                                        }
                                    }
                                    Interests interests = new Interests(tag.getString("hobby"), tag.getString("id"), checked);
                                    list.add(interests);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        jsonObject = null;
                    }
                });
        return jsonObject;
    }

    class InitAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only warns; the load still runs.
            if (!ToolUntils.isNetworkConnected(InterestsActivity.this)) {
                Toast.makeText(InterestsActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return getData();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The returned object is ignored; the adapter is always built on list, which stays
            // empty when the request failed.
            super.onPostExecute(jsonObject);
            interestsAdapter = new InterestsAdapter(InterestsActivity.this, R.layout.adapter_interests, list);
            gridView.setAdapter(interestsAdapter);
        }
    }

    /**
     * Layout click handler: with a "params" extra it closes this screen, otherwise it starts
     * StageActivity and leaves this screen open.
     */
    public void prev(View v) {
        String params = getIntent().getStringExtra("params");
        if (params != null) {
            finish();
        } else {
            Intent intent = new Intent(this, StageActivity.class);
            startActivity(intent);
        }
    }
}
