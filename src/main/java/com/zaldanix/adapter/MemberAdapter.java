/*
 * Turns a list of Members into grid cells with the view-holder pattern. A new cell is inflated
 * from the layout id given to the constructor and tagged with a holder of its avatar and nickname
 * views; a recycled cell reuses that holder. Each call loads the member's head URL through Glide
 * and sets the nickname only if the layout has that view.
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
import com.zaldanix.common.Member;
import com.zaldanix.zaldanix.R;

import java.util.List;

/**
 * Member grid cell: the avatar, and the nickname when the item layout has one
 * (adapter_gridview_member; adapter_gridview is avatar only).
 */
public class MemberAdapter extends ArrayAdapter<Member> {
    /**
     * Layout id for new cells; it must contain id_member_head, while id_member_nickname is
     * optional.
     */
    private int resourceId;

    public MemberAdapter(Context context, int textViewResourceId,
                         List<Member> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Member member = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.head = (ImageView) convertView.findViewById(R.id.id_member_head);
            // findViewById returns null when the inflated layout has no nickname view; the holder
            // keeps that null and getView skips the text.
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.id_member_nickname);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The placeholder shows until the image arrives, so a recycled cell does not keep the
        // previous member's image while loading.
        Glide.with(getContext()).load(member.getHead())
                .placeholder(R.mipmap.head_portrait).into(viewHolder.head);
        if (viewHolder.nickname != null){
            viewHolder.nickname.setText(member.getNickname());
        }

        return convertView;
    }

    class ViewHolder{

        ImageView head;
        TextView nickname;

    }
}
