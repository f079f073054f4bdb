/*
 * Binds Circle items to list rows showing a title and an image that Glide loads from the item's
 * URL. Rows are recycled through a ViewHolder kept in the view's tag, so the child views are
 * looked up only when a row is first inflated.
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
import com.zaldanix.common.Circle;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class CircleAdapter extends ArrayAdapter<Circle> {

    public static List<String> URLS = new ArrayList<>();
    private int resource;

    public CircleAdapter(Context context, int textViewResourceId,
                         List<Circle> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Circle circle = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            // Inflating with a null parent means the layout root's own layout parameters are not
            // applied.
            convertView = layoutInflater.inflate(resource,null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.id_circle_title);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.id_circle_img);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String url = circle.getImage();
        // Glide binds the request to the target view, so a recycled row's earlier load is replaced
        // rather than overwriting this item's image later.
        Glide.with(getContext()).load(url).into(viewHolder.imageView);
        viewHolder.title.setText(circle.getTitle());

        return convertView;
    }

    class ViewHolder{

        TextView title;
        TextView topic;
        TextView number;
        ImageView imageView;
    }
}
