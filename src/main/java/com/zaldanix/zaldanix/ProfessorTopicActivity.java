/*
 * Activity that only sets the activity_professor_topic layout and adds no behaviour of its own.
 */
package com.zaldanix.zaldanix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 专家话题
 */
public class ProfessorTopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor_topic);
    }
}
