/*
 * Turns a list of Tags into grid cells with the view-holder pattern. A new cell is inflated from
 * the constructor's layout id and its icon and name views are cached in a holder tag; a recycled
 * cell reuses that holder. Each call sets the tag's icon from its drawable resource id and sets
 * its name text.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldanix.common.Tags;
import com.zaldanix.zaldanix.R;

import java.util.List;

/**
 * Category grid cell: the tag's icon resource above its name.
 */
public class TagsAdapter extends ArrayAdapter<Tags> {
    /**
     * Layout id for new cells; it must hold id_category_icon and id_category_name.
     */
    private int resourceId;

    public TagsAdapter(Context context, int textViewResourceId,
                       List<Tags> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tags tags = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.id_category_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.id_category_name);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon is a local resource id, not a URL, so it is set directly without an image
        // loader.
        viewHolder.icon.setImageResource(tags.getImage());
        viewHolder.name.setText(tags.getTagname());

        return convertView;
    }

    class ViewHolder{

        ImageView icon;
        TextView name;

    }
}
