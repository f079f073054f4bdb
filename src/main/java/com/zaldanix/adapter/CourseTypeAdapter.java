/*
 * Binds Course items to list rows whose look depends on the course type: a type equal to "直播"
 * shows the live label, hides the type label and gives the time one colour, while any other type
 * does the reverse with a second colour. Glide loads each cover with a fallback image.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zaldanix.common.Course;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class CourseTypeAdapter extends ArrayAdapter<Course> {
    public static List<String> URLS = new ArrayList<>();
    private int resourceId;

    public CourseTypeAdapter(Context context, int textViewResourceId,
                             List<Course> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Course course = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null) {
            convertView = layoutInflater.inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.imageCourse = (ImageView) convertView.findViewById(R.id.imageCourse);
            viewHolder.courseTitle = (TextView) convertView.findViewById(R.id.courseTitle);
            viewHolder.type = (TextView) convertView.findViewById(R.id.id_course_type);
            viewHolder.textTime = (TextView) convertView.findViewById(R.id.textTime);
            viewHolder.live = (TextView) convertView.findViewById(R.id.id_course_live);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set both labels' visibility and the time colour because a recycled row
        // keeps whatever the previous item set; a live row reused for another type would otherwise
        // keep its live label. Calling equals on the literal sends a null type to the else branch.
        if ("直播".equals(course.getType())){
            viewHolder.live.setVisibility(View.VISIBLE);
            viewHolder.type.setVisibility(View.GONE);
            viewHolder.textTime.setTextColor(0xFF4DA9FE);

        }else {
            viewHolder.live.setVisibility(View.GONE);
            viewHolder.type.setVisibility(View.VISIBLE);
            viewHolder.textTime.setTextColor(0xFFFF7084);
        }
        String url = course.getImage();
        // course1 is shown while loading and also when the load fails, and DiskCacheStrategy.ALL
        // keeps both the downloaded data and the resized result on disk for later rows.
        Glide.with(getContext()).load(url)
                .placeholder(R.mipmap.course1)
                .error(R.mipmap.course1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(viewHolder.imageCourse);


        viewHolder.courseTitle.setText(course.getTitle());
        viewHolder.textTime.setText(course.getTime());

        return convertView;
    }
    class ViewHolder {

        TextView courseTitle;
        TextView type;
        TextView textTime;
        TextView live;
        ImageView imageCourse;

    }
}
