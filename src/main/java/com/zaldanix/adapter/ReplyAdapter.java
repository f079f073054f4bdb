/*
 * Turns a list of Replies into rows with the view-holder pattern. A new row is inflated from the
 * constructor's layout id, with its four text views cached in a holder tag; a recycled row reuses
 * that holder. Every call rewrites all four texts and the state colour, so nothing from an earlier
 * reply remains.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.common.Reply;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One consultation row: title, time, content and whether the professor has replied.
 */
public class ReplyAdapter extends ArrayAdapter<Reply> {
    /**
     * The head_url of each reply, kept index-aligned with the list by MineReplyActivity.
     */
    public static List<String> URLS = new ArrayList<>();
    /**
     * Layout id for new rows; it must hold all four id_reply_ views.
     */
    private int resourceId;

    public ReplyAdapter(Context context, int textViewResourceId,
                        List<Reply> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Reply reply = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.id_reply_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.id_reply_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.id_reply_content);
            viewHolder.state = (TextView) convertView.findViewById(R.id.id_reply_state);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(reply.getTitle());
        viewHolder.time.setText(reply.getTime());
        viewHolder.content.setText(reply.getContent());
        // getIsReply returns a Boolean that is unboxed here, so a reply built with null for it
        // throws.
        if (reply.getIsReply()){
            // Replied, shown in the same pink as a checked interest cell.
            viewHolder.state.setText("已回复");
            viewHolder.state.setTextColor(0xFFFF7084);
        }else {
            // Awaiting reply, shown in grey.
            viewHolder.state.setText("待回复");
            viewHolder.state.setTextColor(0xFF999999);
        }

        return convertView;
    }

    class ViewHolder{

        TextView title,time,content,state;

    }
}
