package com.zaldanix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldanix.zaldanix.R;

/**
 * 专家话题: the professor pager's topic page, the same static page as ProfessorTopicActivity.
 */
public class ProfessorTopicFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_professor_topic, container, false);
    }
}
