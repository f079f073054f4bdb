/*
 * Binds CircleTopic items to list rows showing a title, content, good and reply values, the
 * author's nickname, a time and an avatar. getView reuses rows through a ViewHolder stored in the
 * row's tag and loads the avatar with Glide, using the context saved at construction.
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
import com.zaldanix.common.CircleTopic;
import com.zaldanix.custom.ImageLoader;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class CircleTopicAdapter extends ArrayAdapter<CircleTopic> {
    public static List<String> URLS = new ArrayList<>();
    private ImageLoader imageLoader;
    private int mStart,mEnd;
    private int resourceId;
    private boolean mFirstIn;
    /**
     * Kept for Glide.with, which scopes the avatar requests to this context.
     */
    private Context mContext;
    
    public CircleTopicAdapter(Context context, int textViewResourceId,
                              List<CircleTopic> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        mFirstIn = true;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CircleTopic circleTopic = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // A new row gets all seven child views looked up once; recycled rows read them back from
        // the tag.
        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.id_title);
            viewHolder.content = (TextView) convertView.findViewById(R.id.id_content);
            viewHolder.good = (TextView) convertView.findViewById(R.id.id_good);
            viewHolder.reply = (TextView) convertView.findViewById(R.id.id_reply);
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.id_nickname);
            viewHolder.time = (TextView) convertView.findViewById(R.id.id_time);
            viewHolder.profile = (ImageView) convertView.findViewById(R.id.id_member_profile);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String url = circleTopic.getPic();
        // The placeholder shows until the avatar arrives, so a recycled row does not keep
        // displaying the previous author's picture.
        Glide.with(mContext).load(url)
                .placeholder(R.mipmap.head_portrait).into(viewHolder.profile);

        viewHolder.nickname.setText(circleTopic.getNickname());
        viewHolder.time.setText(circleTopic.getTime());
        viewHolder.reply.setText(circleTopic.getReply());
        viewHolder.title.setText(circleTopic.getTitle());
        viewHolder.content.setText(circleTopic.getContent());
        viewHolder.good.setText(circleTopic.getGood());

        return convertView;
    }

    class ViewHolder{
        TextView title,nickname,content,good,time,reply;
        ImageView profile;

    }

}
