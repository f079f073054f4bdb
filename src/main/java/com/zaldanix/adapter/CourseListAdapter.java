/*
 * Binds Course items to list rows with title, professor, time, number, score and a cover image.
 * Rows are reused through a ViewHolder kept in the row's tag, and Glide loads each cover behind a
 * placeholder chosen per course.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Course;
import com.zaldanix.custom.ImageLoader;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class CourseListAdapter extends ArrayAdapter<Course> {
     /**
      * Static, so the list is shared by every instance of this adapter.
      */
     public static List<String> URLS = new ArrayList<>();
     private ImageLoader imageLoader;
     private int mStart,mEnd;
     private int resourceId;
    private boolean mFirstIn;

     public CourseListAdapter(Context context, int textViewResourceId,
                              List<Course> objects, ListView listView) {
         super(context, textViewResourceId, objects);
         resourceId = textViewResourceId;
         mFirstIn = true;
     }

     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         Course course = getItem(position);
         ViewHolder viewHolder = null;
         LayoutInflater layoutInflater = LayoutInflater.from(getContext());

         // The six child views are looked up once per inflated row; recycled rows read them back
         // from the tag.
         if (convertView == null){
             convertView = layoutInflater.inflate(resourceId,null);
             viewHolder = new ViewHolder();
             viewHolder.courseTitle = (TextView) convertView.findViewById(R.id.courseTitle);
             viewHolder.professor = (TextView) convertView.findViewById(R.id.professor);
             viewHolder.textTime = (TextView) convertView.findViewById(R.id.textTime);
             viewHolder.textNumber = (TextView) convertView.findViewById(R.id.textNumber);
             viewHolder.textScore = (TextView) convertView.findViewById(R.id.textScore);
             viewHolder.imageCourse = (ImageView) convertView.findViewById(R.id.imageCourse);
             convertView.setTag(viewHolder);

         }else {
             viewHolder = (ViewHolder) convertView.getTag();
         }

         String url =course.getImage();
         // The placeholder comes from course.getImageId(), so each course can show its own local
         // image until the loaded one arrives.
         Glide.with(getContext()).load(url)
                 .placeholder(course.getImageId())
                 .into(viewHolder.imageCourse);

         // Every text field is set on each call, so a recycled row keeps nothing from its previous
         // course.
         viewHolder.courseTitle.setText(course.getTitle());
         viewHolder.professor.setText(course.getProfessor());
         viewHolder.textTime.setText(course.getTime());
         viewHolder.textNumber.setText(course.getNumber());
         viewHolder.textScore.setText(course.getScore());

         return convertView;
     }

     class ViewHolder{

         TextView courseTitle;
         TextView professor;
         TextView textTime;
         TextView textNumber;
         TextView textScore;
         ImageView imageCourse;

     }
}
