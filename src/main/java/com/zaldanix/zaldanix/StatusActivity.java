/*
 * Shows which of three stages the user is in, loads it from the server and lets the user edit each
 * stage in its own screen. onCreate reads the uid, looks up the views, then posts the stage
 * request. The response checks one radio button, fills that stage's text and keeps the server
 * values in fields. Tapping a stage panel opens the matching editor with the current values.
 * onActivityResult then checks that stage's radio, unchecks the other two and clears the other
 * stages' text, so only one stage's data is shown at a time.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Each radio button also has this activity as its click listener, but onClick only matches the
     * three panel ids, so tapping a radio button opens no screen.
     */
    private RadioButton radioOne,radioTwo,radioThree;
    private LinearLayout stageOne,stageTwo,stageThree;
    /**
     * Each code links a result in onActivityResult to the editor that onClick started, and matches
     * the stage value "1", "2" or "3" from the server.
     */
    private static final int REQUEST_CODE_1 =1;
    private static final int REQUEST_CODE_2 =2;
    private static final int REQUEST_CODE_3 =3;

    private TextView nameText,birthdayText,ovDateText,birthText;
    /**
     * Read once in onCreate and sent with the stage request.
     */
    private String uid;
    /**
     * Set up in onCreate and dismissed in getData's success callback once the response has been
     * read.
     */
    private CustomProgressDialog progressDialog=null;
    /**
     * Start empty, so tapping a panel before the response arrives passes empty strings. The
     * response sets sex only for stage "3", and the other three only for stage "1".
     */
    private String sex="",prevDate="",period_av="",duration="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        progressDialog=ToolUntils.mask(this);
        uid= User.uid(this);
        // Must run before getData, because the response callback writes to the views that
        // initEvent looks up.
        initEvent();
        getData();
    }

    private void initEvent() {
        radioOne=(RadioButton)findViewById(R.id.radio_one);
        radioTwo=(RadioButton)findViewById(R.id.radio_two);
        radioThree=(RadioButton)findViewById(R.id.radio_three);

        radioOne.setOnClickListener(this);
        radioTwo.setOnClickListener(this);
        radioThree.setOnClickListener(this);

        ovDateText=(TextView)findViewById(R.id.id_ovDate);
        birthText=(TextView)findViewById(R.id.id_birthday);
        nameText=(TextView)findViewById(R.id.id_baby_nick);
        birthdayText=(TextView)findViewById(R.id.id_baby_birthday);

        stageOne=(LinearLayout)findViewById(R.id.id_stage_one);
        stageTwo=(LinearLayout)findViewById(R.id.id_stage_two);
        stageThree=(LinearLayout)findViewById(R.id.id_stage_three);
        stageOne.setOnClickListener(this);
        stageTwo.setOnClickListener(this);
        stageThree.setOnClickListener(this);

    }

    private void getData() {
        AsyncHttpClient client=new AsyncHttpClient();
        RequestParams params=new RequestParams();
        params.put("appid",Config.appid);
        params.put("appkey",Config.appkey);
        params.put("uid",uid);

        // Posts appid, appkey and uid to Config.stageview. It expects a "data" object whose
        // "stage" string chooses the branch below.
        client.post(Config.stageview, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject jsonObject=response.getJSONObject("data");
                    String stage=jsonObject.getString("stage");

                    // Stage is compared as a string. Any value other than "1", "2" or "3" checks
                    // no radio button and fills no text.
                    if("3".equals(stage)){
                        radioThree.setChecked(true);
                        sex=jsonObject.getString("baby_sex");
                        String birthday=jsonObject.getString("baby_birthday");
                        // Shows an age worked out from today's date and the birthday string, not
                        // the raw birthday.
                        String age=ToolUntils.getAge(new Date(), birthday);
                        birthdayText.setText(age);
                    }else if("2".equals(stage)){
                        radioTwo.setChecked(true);
                        String birthday=jsonObject.getString("date_due");
                        birthText.setText(birthday);
                    }else if("1".equals(stage)){
                        radioOne.setChecked(true);
                        prevDate=jsonObject.getString("last");
                        period_av=jsonObject.getString("period_av");
                        duration=jsonObject.getString("period");
                        // Shows a value that ToolUntils.count works out from the last date and the
                        // average period. duration is only kept so it can be passed to
                        // StageOneActivity.
                        ovDateText.setText(ToolUntils.count(prevDate,period_av));
                    }
                    // A missing key throws before this line, and control goes to the catch blocks
                    // without passing here.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with any other code, or one that is not RESULT_OK, changes nothing.
        if(requestCode==REQUEST_CODE_1 && resultCode==RESULT_OK){
            radioOne.setChecked(true);
            radioTwo.setChecked(false);
            radioThree.setChecked(false);

            String day1=data.getStringExtra("day1");
            String day2=data.getStringExtra("day2");
            // Both days are rewritten from yyyy-MM-dd into a month-and-day pattern before they are
            // joined with a dash.
            day1=ToolUntils.dateFormat(day1,"yyyy-MM-dd","MM月dd日");
            day2=ToolUntils.dateFormat(day2,"yyyy-MM-dd","MM月dd日");
            ovDateText.setText(day1+"-"+day2);

            birthText.setText("");
            birthdayText.setText("");
            // Puts back a fixed placeholder label in place of any nickname shown before.
            nameText.setText("宝宝昵称");
        }else if(requestCode==REQUEST_CODE_2 && resultCode==RESULT_OK){
            radioOne.setChecked(false);
            radioTwo.setChecked(true);
            radioThree.setChecked(false);
            String birthday=data.getStringExtra("pre_birthday");
            birthText.setText(birthday);

            ovDateText.setText("");
            birthdayText.setText("");
            nameText.setText("宝宝昵称");
        }else if(requestCode==REQUEST_CODE_3 && resultCode==RESULT_OK){
            radioOne.setChecked(false);
            radioTwo.setChecked(false);
            radioThree.setChecked(true);
            String nickname=data.getStringExtra("baby_nickname");
            String birthday=data.getStringExtra("baby_birthday");
            nameText.setText(nickname);
            birthdayText.setText(birthday);

            birthText.setText("");
            ovDateText.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Stage one sends the stored server fields. Stages two and three read the text views, so
        // values returned by an earlier edit are sent back into the editor.
        switch (v.getId()){
            case R.id.id_stage_one:
                Intent intent1=new Intent(this,StageOneActivity.class);
                intent1.putExtra("prevDate",prevDate);
                intent1.putExtra("period",duration);
                intent1.putExtra("period_av",period_av);
                startActivityForResult(intent1,REQUEST_CODE_1);
                break;
            case R.id.id_stage_two:
                Intent intent=new Intent(this,StageTwoActivity.class);
                intent.putExtra("birthday",birthText.getText().toString());
                startActivityForResult(intent,REQUEST_CODE_2);
                break;
            case R.id.id_stage_three:
                Intent intent3=new Intent(this,StageThreeActivity.class);
                intent3.putExtra("sex",sex);
                intent3.putExtra("nickname",nameText.getText().toString());
                intent3.putExtra("birthday",birthdayText.getText().toString());
                startActivityForResult(intent3,REQUEST_CODE_3);
                break;
        }
    }

}
