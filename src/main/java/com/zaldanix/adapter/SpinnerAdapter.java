/*
 * Turns a list of SpinnerClass options into popup rows with the view-holder pattern. A new row is
 * inflated from the constructor's layout id and its text view is cached in a holder tag; a
 * recycled row reuses that holder. Each call sets only the option's value text, and key and type
 * are never shown.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldanix.common.SpinnerClass;
import com.zaldanix.zaldanix.R;

import java.util.List;

/**
 * One row of a filter popup: the option's value as plain text.
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerClass> {
    /**
     * Layout id for new rows; it must contain id_pop_value.
     */
    private int resourceId;

    public SpinnerAdapter(Context context, int textViewResourceId,
                          List<SpinnerClass> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerClass spinnerClass = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.value = (TextView) convertView.findViewById(R.id.id_pop_value);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.value.setText(spinnerClass.getValue());

        return convertView;
    }

    class ViewHolder{

        TextView value;

    }
}
