/*
 * Lets the user pick one of three stages and opens the matching stage screen. The params extra
 * separates two modes. Without it, the intro text and a skip link to InterestsActivity are shown,
 * and the chosen stage screen gets first=true. With it, the intro and skip link are hidden and the
 * back arrow is shown instead.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StageActivity extends Activity implements View.OnClickListener {

    private LinearLayout linearLayout_one,linearLayout_two,linearLayout_three;
    private String params;
    /**
     * Most recently created instance, set in onCreate and reachable from other classes through
     * this static field.
     */
    public static StageActivity stageActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage);
        stageActivity = this;
        linearLayout_one = (LinearLayout) findViewById(R.id.id_one);
        linearLayout_two = (LinearLayout) findViewById(R.id.id_two);
        linearLayout_three = (LinearLayout) findViewById(R.id.id_three);

        TextView text_layout = (TextView) findViewById(R.id.id_text_layout);
        ImageView image_return = (ImageView) findViewById(R.id.id_top_return);

        linearLayout_one.setOnClickListener(this);
        linearLayout_two.setOnClickListener(this);
        linearLayout_three.setOnClickListener(this);
        TextView jump = (TextView) findViewById(R.id.id_jump);
        params = getIntent().getStringExtra("params");
        if (null != params){
            text_layout.setVisibility(View.GONE);
            jump.setVisibility(View.GONE);
            image_return.setVisibility(View.VISIBLE);

        }else {
            jump.setVisibility(View.VISIBLE);
            text_layout.setVisibility(View.VISIBLE);
            image_return.setVisibility(View.GONE);
        }
        // Starts InterestsActivity and finishes this screen, so going back does not return here.
        jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StageActivity.this,InterestsActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()){
            case R.id.id_one:
                intent = new Intent(this,StageOneActivity.class);
                break;

            case R.id.id_two:
                intent = new Intent(this,StageTwoActivity.class);
                break;

            case R.id.id_three:
                intent = new Intent(this,StageThreeActivity.class);
                break;

            default:break;
        }
        // Only the three stage layouts use this listener, so intent is set by this point. first is
        // added only when no params extra was given.
        if (null == params){
            intent.putExtra("first",true);
        }
        startActivity(intent);
    }
}
