/*
 * Feeds a list of downloadable materials to a list view and supports an optional tag filter. Two
 * lists are kept: dataListRaw holds every loaded material, and dataList holds the rows actually
 * shown. setSelectedTag rebuilds dataList whenever the data or the filter changes. Each row shows
 * the material's name, its URL, its upper-cased extension and up to two colored tag chips. The
 * row's download button opens the material's URL with an ACTION_VIEW intent and records a tracking
 * entry against the current event.
 */
package com.dalmeria.inevent.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaterialsAdapter extends BaseAdapter {
    private ToolbarActivity activity;
    /**
     * The current filter; null means no filtering. It is stored so that setDataList and
     * addDataList can reapply it to new data.
     */
    private Tag selectedTag = null;
    /**
     * Holds the rows that getCount, getItem, getItemId and getView index. It is either the very
     * same list as dataListRaw or a filtered copy of it.
     */
    private List<Material> dataList;
    private List<Material> dataListRaw;
    private Person user;
    private Event event;

    public static class ViewHolder {
        public TextView materialName;
        public TextView materialUrl;
        public TextView materialExt;
        public ImageView materialIcon;
        public View buttonDownload;
        public View layoutTags;
        public TextView tag1;
        public TextView tag2;
    }

    /**
     * The user and the event are read from GlobalContents once, here. Download tracking records
     * this event's ID, so an adapter that already exists does not see a later change of event.
     */
    public MaterialsAdapter(ToolbarActivity context) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);

        this.activity = context;
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();
        this.dataList = new ArrayList<Material>();
        this.dataListRaw = new ArrayList<Material>();
    }

    /**
     * Both fields take the given list itself. The stored tag filter is then reapplied, which also
     * notifies the view.
     */
    public void setDataList(List<Material> newDataList) {
        dataList = newDataList;
        dataListRaw = newDataList;
        setSelectedTag(selectedTag);
    }

    /**
     * Appends to dataListRaw; the shown list is then rebuilt from it with the current filter.
     */
    public void addDataList(List<Material> newDataList) {
        dataListRaw.addAll(newDataList);
        setSelectedTag(selectedTag);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Material getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are the materials' own IDs, not positions.
        return dataList.get(position).getMaterialID();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // Each row is inflated once and its child views are cached in a ViewHolder on the view's
        // tag. Recycled views reuse that holder.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_materials, null);

            viewHolder = new ViewHolder();

            viewHolder.materialName = (TextView) view.findViewById(R.id.materialName);
            viewHolder.materialUrl = (TextView) view.findViewById(R.id.materialUrl);
            viewHolder.materialExt = (TextView) view.findViewById(R.id.materialExt);
            viewHolder.materialIcon = (ImageView) view.findViewById(R.id.materialIcon);
            viewHolder.buttonDownload = view.findViewById(R.id.buttonDownload);
            viewHolder.layoutTags = view.findViewById(R.id.layoutTags);
            viewHolder.tag1 = (TextView) view.findViewById(R.id.tag1);
            viewHolder.tag2 = (TextView) view.findViewById(R.id.tag2);

            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Material material = dataList.get(i);
        viewHolder.materialName.setText(material.getName());
        viewHolder.materialUrl.setText(material.getUrl());

        // The extension is trimmed and upper-cased for display, so " pdf" becomes "PDF".
        String mExt = material.getExtension().trim().toUpperCase();
        viewHolder.materialExt.setText(mExt);

        // The material rides on the button's tag. The click handler therefore reads the row's
        // current material, not the one it showed when the view was first made.
        viewHolder.buttonDownload.setTag(material);

        viewHolder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Material m = (Material) view.getTag();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(m.getUrl()));
                activity.startActivity(browserIntent);

                // The tracking entry holds the event ID, the action path, the material ID and the
                // click time in epoch milliseconds.
                activity.tracking.track(new Tracking.Data(event.getEventID(), "action/material/download", m.getMaterialID(), new Date().getTime()));
            }
        });

        List<Tag> tags = material.getTagList();

        // Only the first two tags are shown. The tag row is visible exactly when the material has
        // at least one tag.
        if(tags.size() > 0) {
            viewHolder.tag1.setText(tags.get(0).getName());
            viewHolder.tag1.setVisibility(View.VISIBLE);
            viewHolder.layoutTags.setVisibility(View.VISIBLE);

            // mutate() gives this chip its own drawable state, so coloring it does not recolor
            // other views inflated from the same background resource. The fill and the 1-pixel
            // stroke both use the tag's color string, which Color.parseColor must be able to read.
            GradientDrawable background = (GradientDrawable) viewHolder.tag1.getBackground().mutate();

            background.setColor(Color.parseColor(tags.get(0).getColor()));
            background.setStroke(1, Color.parseColor(tags.get(0).getColor()));
        }
        else {
            viewHolder.tag1.setVisibility(View.GONE);
            viewHolder.layoutTags.setVisibility(View.GONE);
        }

        if(tags.size() > 1) {
            viewHolder.tag2.setText(tags.get(1).getName());
            viewHolder.tag2.setVisibility(View.VISIBLE);

            GradientDrawable background = (GradientDrawable) viewHolder.tag2.getBackground().mutate();

            background.setColor(Color.parseColor(tags.get(1).getColor()));
            background.setStroke(1, Color.parseColor(tags.get(1).getColor()));
        }
        else {
            viewHolder.tag2.setVisibility(View.GONE);
        }

        return view;
    }

    public void setSelectedTag(Tag tag) {
        selectedTag = tag;

        // Without a tag, the shown list is the raw list itself. With a tag, a new list keeps only
        // the materials for which hasTag is true, in raw order.
        if(selectedTag == null) {
            dataList = dataListRaw;
        }
        else {
            dataList = new ArrayList<>();

            for(Material m : dataListRaw) {
                if(m.hasTag(tag)) {
                    dataList.add(m);
                }
            }
        }

        this.notifyDataSetChanged();
    }
}
