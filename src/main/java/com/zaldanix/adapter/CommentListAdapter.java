/*
 * Binds Comment items to list rows showing the commenter's nickname, time, content and profile
 * picture. Rows are reused through a ViewHolder held in the row's tag, and the picture is loaded
 * with Glide behind a default portrait placeholder.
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
import com.zaldanix.common.Comment;
import com.zaldanix.custom.ImageLoader;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends ArrayAdapter<Comment> {
    /**
     * Static, so the list is shared by every instance of this adapter.
     */
    public static List<String> URLS = new ArrayList<>();
    private ImageLoader imageLoader;
    private int mStart,mEnd;
    private int resourceId;
    private boolean mFirstIn;

    public CommentListAdapter(Context context, int textViewResourceId,
                              List<Comment> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        imageLoader = new ImageLoader(listView);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Child views are looked up only when a row is first inflated; after that they come from
        // the tag.
        if (convertView == null){
            convertView = layoutInflater.inflate(resourceId,null);
            viewHolder = new ViewHolder();
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.comment_nickname);
            viewHolder.time = (TextView) convertView.findViewById(R.id.comment_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.comment_content);
            viewHolder.profile = (ImageView) convertView.findViewById(R.id.comment_profile);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String url = comment.getProfile();
        // The placeholder covers the gap while loading, so a recycled row does not keep showing
        // another commenter's picture in the meantime.
        Glide.with(getContext()).load(url)
                .placeholder(R.mipmap.head_portrait).into(viewHolder.profile);

        viewHolder.nickname.setText(comment.getNickname());
        viewHolder.content.setText(comment.getContent());
        viewHolder.time.setText(comment.getTime());

        return convertView;
    }

    class ViewHolder{
        TextView nickname,time,content;
        ImageView profile;
    }
}
