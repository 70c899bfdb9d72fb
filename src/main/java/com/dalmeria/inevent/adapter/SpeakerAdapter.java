/*
 * Feeds a list of speakers to a ListView-style AdapterView, one row per speaker showing name,
 * headline and picture. The list can be replaced with setDataSet or appended to with putToDataSet;
 * both notify the view so it redraws. Rows are recycled through a ViewHolder kept in the view's
 * tag, so each getView call only rebinds data. A null list is replaced by an empty one, so
 * getCount returns zero instead of failing.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;

import java.util.ArrayList;
import java.util.List;

public class SpeakerAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater layoutInflater;
    private List<Speaker> dataSet = new ArrayList<Speaker>();
    private GlobalContents globalContents;

    /* declare a viewholder class to hold our view references */
    public static final class ViewHolder {
        public Speaker speaker;
        public TextView speakerName;
        public TextView speakerHeadline;
        public ImageView speakerPicture;
    }

    public SpeakerAdapter(List<Speaker> speakerList, Activity activity) {
        dataSet = speakerList;
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();

        // GlobalContents is fetched after activity is assigned, because getContext returns that
        // field.
        globalContents = GlobalContents.getGlobalContents(getContext());
        if (dataSet == null) {
            dataSet = new ArrayList<Speaker>();
        }
    }

    public void putToDataSet(Speaker speaker) {
        this.dataSet.add(speaker);
        // Notifying makes the attached view call getCount and getView again, so the new speaker
        // appears right away.
        notifyDataSetChanged();
    }

    public void setDataSet(List<Speaker> speakerList){
        dataSet = speakerList;
        if (dataSet == null) {
            dataSet = new ArrayList<Speaker>();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The speaker id doubles as the row id.
        return dataSet.get(position).getSpeakerID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_speaker, null);

            /* initialize the view holder */
            viewHolder = new ViewHolder();

            viewHolder.speakerName = (TextView) convertView.findViewById(R.id.speakerName);
            viewHolder.speakerHeadline = (TextView) convertView.findViewById(R.id.speakerHeadline);
            viewHolder.speakerPicture = (ImageView) convertView.findViewById(R.id.speakerPicture);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.speaker = dataSet.get(position);

        viewHolder.speakerName.setText(viewHolder.speaker.getName());
        viewHolder.speakerHeadline.setText(viewHolder.speaker.getHeadline());

        // An empty headline hides its view. The else branch is needed because a recycled row may
        // have been hidden while it showed an earlier speaker.
        if (viewHolder.speaker.getHeadline().equals("")) {
            viewHolder.speakerHeadline.setVisibility(View.GONE);
        } else {
            viewHolder.speakerHeadline.setVisibility(View.VISIBLE);
        }

        // The speaker's name is passed to the shared image loader along with the image value and
        // the target view.
        globalContents.getImageLoader(viewHolder.speaker.getImage(), viewHolder.speakerPicture, viewHolder.speaker.getName());

        return convertView;
    }

    public Context getContext() {
        return activity;
    }

}
