/*
 * Turns a list of Interests into grid cells with the view-holder pattern. getView reuses a
 * recycled cell when the grid passes one, and otherwise inflates the layout id given to the
 * constructor and tags it with a holder for its name view. It then writes the item's name and its
 * checked or unchecked colours. The flag is read on every call, so each refresh shows the current
 * state.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldanix.common.Interests;
import com.zaldanix.zaldanix.R;

import java.util.List;

/**
 * Hobby grid cell: the name, coloured by its checked flag. InterestsActivity toggles the flag and
 * calls notifyDataSetChanged.
 */
public class InterestsAdapter extends ArrayAdapter<Interests> {
    /**
     * Layout id inflated for each new cell; it must contain id_interests_name, or the holder's
     * name view is null.
     */
    private int resourceId;

    public InterestsAdapter(Context context, int textViewResourceId,
                            List<Interests> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Interests interests = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            // Inflated with a null parent, so the grid supplies the cell's layout params.
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.id_interests_name);
            convertView.setTag(viewHolder);

        }else {
            // A recycled cell always carries the holder set when it was inflated, so no view
            // lookup is repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(interests.getName());
        // Both states set both colours, because a recycled cell may carry the other state.
        if (interests.getIsCheck()){
            viewHolder.name.setTextColor(0xFFFFFFFF);
            viewHolder.name.setBackgroundColor(0xFFFF7084);
        }else {
            viewHolder.name.setTextColor(0xFF666666);
            viewHolder.name.setBackgroundColor(0xFFEEEEEE);
        }

        return convertView;
    }

    class ViewHolder{

        TextView name;

    }
}
