/*
 * Lays out expert cells as a vertical stack of horizontal rows, filling each row left to right
 * before starting the next. Every cell is inflated from gridview_gallery_item, gets the expert's
 * name and head image, and opens ProfessorDetailActivity with the expert's id when tapped. All
 * work happens in the constructor, so the view shows the list as it was then; later changes to the
 * list do not appear.
 */
package com.zaldanix.custom;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Expert;
import com.zaldanix.zaldanix.ProfessorDetailActivity;
import com.zaldanix.zaldanix.R;

import java.util.List;

/**
 * The recommended experts of the find page: rows of four cells, each a head image and a name.
 * Tapping a cell opens that expert.
 */
public class GridViewGallery extends LinearLayout {
    private static final int COLUMNS = 4;

    public GridViewGallery(final Context context, List<Expert> list) {
        super(context);
        setOrientation(VERTICAL);
        // Stays null until i is 0, and that first pass always creates a row, so it is never null
        // when a cell is added; an empty list builds no rows at all.
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new row starts at every multiple of four: seven experts give rows at i = 0 and i =
            // 4, the second holding three cells.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                // A weight sum of 4 with weight 1 per cell keeps each cell a quarter wide, so a
                // short last row leaves space at its end rather than stretching.
                row.setWeightSum(COLUMNS);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final Expert expert = list.get(i);
            // Inflated against the row without attaching, so the item's XML attributes resolve for
            // that parent; the params are replaced when the item is added below.
            View item = LayoutInflater.from(context).inflate(R.layout.gridview_gallery_item, row, false);
            ImageView head = (ImageView) item.findViewById(R.id.id_gallery_head);
            TextView name = (TextView) item.findViewById(R.id.id_gallery_name);
            name.setText(expert.getExpert());
            Glide.with(context).load(expert.getProfile()).placeholder(R.mipmap.head_portrait)
                    .error(R.mipmap.head_portrait).into(head);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfessorDetailActivity.class);
                    // The id travels under the key pf_id, which the opened screen must read with
                    // that same key.
                    intent.putExtra("pf_id", expert.getId());
                    context.startActivity(intent);
                }
            });
            row.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
