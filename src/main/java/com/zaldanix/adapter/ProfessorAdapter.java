/*
 * Turns a list of Professors into list rows with the view-holder pattern. A new row is inflated
 * from the constructor's layout id, and its head, three text views and four service icons are
 * cached in a holder tag; a recycled row reuses that holder. Each call loads the head URL through
 * Glide and sets the name, field and area texts. It then shows only the icons whose service id
 * appears in the professor's service list.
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
import com.zaldanix.common.Professor;
import com.zaldanix.zaldanix.R;

import java.util.List;

/**
 * Professor rows: head, name, field, area and one icon for each service id 1-4 the professor
 * offers, as ProfessorDetailActivity shows them.
 */
public class ProfessorAdapter extends ArrayAdapter<Professor> {
    /**
     * Layout id for new rows; it must hold every id_pf_ view looked up below.
     */
    private int resourceId;

    public ProfessorAdapter(Context context, int textViewResourceId,
                            List<Professor> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Professor professor = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.head = (ImageView) convertView.findViewById(R.id.id_pf_head);
            viewHolder.name = (TextView) convertView.findViewById(R.id.id_pf_name);
            viewHolder.field = (TextView) convertView.findViewById(R.id.id_pf_field);
            viewHolder.area = (TextView) convertView.findViewById(R.id.id_pf_area);
            // Index i of this array stands for service id i + 1, so the icon order here fixes
            // which id each icon means.
            viewHolder.services = new ImageView[]{
                    (ImageView) convertView.findViewById(R.id.id_pf_service1),
                    (ImageView) convertView.findViewById(R.id.id_pf_service2),
                    (ImageView) convertView.findViewById(R.id.id_pf_service3),
                    (ImageView) convertView.findViewById(R.id.id_pf_service4)};
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Glide.with(getContext()).load(professor.getHead())
                .placeholder(R.mipmap.head_portrait).into(viewHolder.head);
        viewHolder.name.setText(professor.getName());
        viewHolder.field.setText(professor.getField());
        viewHolder.area.setText(professor.getArea());
        // Every icon is set either way, because a recycled row may carry another professor's
        // services.
        for (int i = 0; i < viewHolder.services.length; i++){
            // i + 1 is boxed to an Integer, so the list is searched by value: for a service list
            // of [1, 3], icons 1 and 3 are shown and icons 2 and 4 are gone. The service list must
            // not be null here.
            if (professor.getService().contains(i + 1)){
                viewHolder.services[i].setVisibility(View.VISIBLE);
            }else {
                viewHolder.services[i].setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    class ViewHolder{

        ImageView head;
        TextView name,field,area;
        ImageView[] services;

    }
}
