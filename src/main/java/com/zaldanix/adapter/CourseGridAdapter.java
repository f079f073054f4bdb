/*
 * Binds Course items to grid cells holding a title and an image. Each getView call resets the cell
 * to a default banner, tags the image view with the course's image URL and starts a thread-based
 * load through a newly created ImageLoader.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldanix.common.Course;
import com.zaldanix.custom.ImageLoader;
import com.zaldanix.zaldanix.R;

import java.util.List;

public class CourseGridAdapter extends ArrayAdapter<Course> {
    private ImageLoader imageLoader;
    private int resourceId;
    public CourseGridAdapter(Context context, int textViewResourceId,
                             List<Course> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Course course = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.courseTitle = (TextView) convertView.findViewById(R.id.id_hot_textView);
            viewHolder.imageCourse = (ImageView) convertView.findViewById(R.id.id_hot_imageView);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Resetting first keeps a recycled cell from showing the previous course's image while the
        // new one loads.
        viewHolder.imageCourse.setImageResource(R.mipmap.default_banner);
        String url =course.getImage();
        viewHolder.imageCourse.setTag(url);
        // A fresh ImageLoader is created on every call, so no loader state carries over between
        // cells.
        new ImageLoader().showImageByThread(viewHolder.imageCourse,url);
        viewHolder.courseTitle.setText(course.getTitle());

        return convertView;
    }

    class ViewHolder{

        TextView courseTitle;
        ImageView imageCourse;

    }
}
