/*
 * Binds Active items to list rows and drives thumbnail loading from the list's scroll state. The
 * constructor registers the adapter as the ListView's scroll listener. onScroll records the
 * visible index range, and onScrollStateChanged starts ImageLoader loads for that range from the
 * shared static URLS list when scrolling stops and cancels them while the list moves. getView also
 * requests each row's thumbnail as it binds the row.
 */
package com.zaldanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.common.Active;
import com.zaldanix.custom.ImageLoader;
import com.zaldanix.zaldanix.R;

import java.util.ArrayList;
import java.util.List;

public class ActiveAdapter extends ArrayAdapter<Active> implements AbsListView.OnScrollListener{
    /**
     * Static, so every ActiveAdapter instance shares one list; onScroll clamps the visible range
     * to its size.
     */
    public static List<String> URLS = new ArrayList<>();
    private int resource;
    private ImageLoader imageLoader;
    private int mStart,mEnd;
    private boolean mFirstIn;


    public ActiveAdapter(Context context, int textViewResourceId,
                         List<Active> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        imageLoader = new ImageLoader(listView);
        mFirstIn = true;
        listView.setOnScrollListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Active active = getItem(position);
        ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        if (convertView == null){
            convertView = layoutInflater.inflate(resource,null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.id_active_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.id_active_time);
            viewHolder.area = (TextView) convertView.findViewById(R.id.id_active_area);
            viewHolder.price = (TextView) convertView.findViewById(R.id.id_active_price);
            viewHolder.number = (TextView) convertView.findViewById(R.id.id_number);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.id_active_banner);
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Resets the placeholder first because a recycled row would otherwise keep the previous
        // item's picture until the new load finishes.
        viewHolder.imageView.setImageResource(R.mipmap.default_banner);
        String url = active.getThumb();
        viewHolder.imageView.setTag(url);
        imageLoader.showImageByAsyncTask(viewHolder.imageView,url,R.mipmap.default_banner);

        viewHolder.title.setText(active.getTitle());
        viewHolder.time.setText(active.getTime());
        viewHolder.area.setText(active.getArea());
        viewHolder.price.setText(active.getPrice());
        viewHolder.number.setText(active.getNumber());

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == SCROLL_STATE_IDLE){
            imageLoader.loadImages(mStart,mEnd, URLS);

        }else {
            imageLoader.cancelAllTasks();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        mStart = firstVisibleItem;
        // The range is end-exclusive and clamped to URLS; e.g. first visible 3 with 5 visible
        // gives 3 to 8, cut to 6 when URLS holds six entries.
        mEnd = firstVisibleItem + visibleItemCount;
        if (mEnd >= URLS.size()){
            mEnd = URLS.size();
        }
        // The first callback with visible rows loads images once, since no idle scroll state has
        // been reported yet; clearing mFirstIn keeps this from repeating.
        if (mFirstIn && visibleItemCount > 0){

            imageLoader.loadImages(mStart,mEnd,URLS);
            notifyDataSetChanged();
            mFirstIn = false;
        }

    }


    /**
     * Holds the row's child view lookups and is stored as the row's tag for reuse.
     */
    class ViewHolder{

        TextView title;
        TextView time;
        TextView area;
        TextView price;
        TextView number;
        TextView id;
        ImageView imageView;

    }
}
