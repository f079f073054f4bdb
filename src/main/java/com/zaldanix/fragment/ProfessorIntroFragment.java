/*
 * Shows a professor's description, field, education and experience, and opens a consultation
 * screen for the same professor. onCreateView shows a mask, binds the four text views and the
 * button, then calls getData, which posts appid, appkey and pf_id with AsyncHttpClient. The
 * success callback fills the views from the data object and closes the mask. The button passes
 * pf_id on to ConsultiveActivity.
 */
package com.zaldanix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.common.Config;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.zaldanix.ConsultiveActivity;
import com.zaldanix.zaldanix.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfessorIntroFragment extends Fragment {

    private TextView pf_desc;
    private TextView pf_field;
    private TextView pf_exp;
    private TextView pf_edu;
    private CustomProgressDialog progressDialog = null;

    private String pf_id;

    private String URL = Config.prodesc;

    /**
     * The id travels in the arguments Bundle and is read in onCreateView, before both the button
     * and the request use it.
     */
    public static ProfessorIntroFragment getInstance(String id) {
        ProfessorIntroFragment p = new ProfessorIntroFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        p.setArguments(b);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_professor_intro, container, false);

        // The mask stays up until every field has been filled in onSuccess, or the request fails.
        progressDialog = ToolUntils.mask(getActivity());
        progressDialog.show();

        pf_id = getArguments().getString("id");

        //填充数据
        pf_desc = (TextView) view.findViewById(R.id.id_pf_desc);
        pf_edu = (TextView) view.findViewById(R.id.id_pf_edu_str);
        pf_exp = (TextView) view.findViewById(R.id.id_pf_exp_str);
        pf_field = (TextView) view.findViewById(R.id.id_pf_field_str);

        Button btn = (Button) view.findViewById(R.id.id_btn_con);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity() , ConsultiveActivity.class);
                intent.putExtra("pf_id" , pf_id);
                startActivity(intent);
            }
        });

        // Called after the views are found, since the response callback writes into them.
        getData(URL , pf_id);
        return view;
    }

    private void getData(String url, String pf_id) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("pf_id", pf_id);
        // loopj delivers these callbacks on the looper of the calling thread, here the main
        // thread, so the views can be set directly.
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    // Each array entry is followed by a newline: entries A and B give A, newline,
                    // B, newline, and an empty array leaves the text empty.
                    String edu_str = "";
                    String exp_str = "";
                    JSONArray edu = jsonObject.getJSONArray("edu_str");
                    JSONArray exp = jsonObject.getJSONArray("experience_str");

                    for (int j = 0; j < edu.length(); j++) {
                        edu_str += edu.getString(j) + "\n";
                    }

                    for (int j = 0; j < exp.length(); j++) {
                        exp_str += exp.getString(j) + "\n";
                    }

                    // Every value is read from the data object. A key missing partway throws and
                    // leaves the views after it unset.
                    pf_desc.setText(jsonObject.getString("pf_desc"));
                    pf_field.setText(jsonObject.getString("field_str"));
                    pf_exp.setText(exp_str);
                    pf_edu.setText(edu_str);

                    // Reached only after all four views are set. A JSON error shows a toast
                    // and closes the mask there.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "服务器错误", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // A failed request (no answer, or an error status) closes the mask too.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
            }
        });

    }

}
