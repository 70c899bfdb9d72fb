/*
 * Supplies a list of tracks (Tag objects) to an AdapterView, with a synthetic "all tracks" entry
 * prepended in the constructor. Each row shows the tag name and a colored swatch. The prepended
 * entry is recognized by its id of -1 and shows no swatch. Positions include that extra entry, so
 * getItemPosition and getItemId reflect the list after the insertion.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class ScheduleTrackAdapter extends BaseAdapter {
    private Activity activity;
    private List<Tag> dataList;
    private Tag allTags;

    public ScheduleTrackAdapter(Activity activity, List<Tag> dataList) {
        this.activity = activity;
        this.dataList = dataList;

        // The entry is inserted into the caller's own list at index 0, so every real tag shifts
        // one position down; for example, a list of three tracks gives a count of four.
        allTags = new Tag();
        allTags.setId(-1);
        allTags.setName(activity.getString(R.string.item_all_tracks));
        dataList.add(0, allTags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_tags, null);
            viewHolder = new ViewHolder();
            viewHolder.textName = (TextView) convertView.findViewById(R.id.textName);
            viewHolder.viewColor = convertView.findViewById(R.id.viewColor);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Tag tag = dataList.get(position);
        viewHolder.textName.setText(tag.getName());

        // Id -1 marks the "all tracks" entry, which has no color.
        if (tag.getId() == -1) {
            viewHolder.viewColor.setVisibility(View.GONE);
        } else {
            viewHolder.viewColor.setVisibility(View.VISIBLE);
            // mutate() gives this row its own drawable, so recoloring one swatch does not change
            // other views that share the same background resource.
            GradientDrawable drawable = (GradientDrawable) viewHolder.viewColor.getBackground().mutate();
            drawable.setColor(Color.parseColor(tag.getColor()));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Tag getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).getId();
    }

    /**
     * Returns -1 when the tag is not in the list; the lookup relies on Tag's equals.
     */
    public int getItemPosition(Tag item) {
        return dataList.indexOf(item);
    }

    private class ViewHolder {
        public TextView textName;
        public View viewColor;
    }
}
