/*
 * Fills a plain list with lecture rows showing the title and up to two colored tag chips, and
 * reuses row views through a holder stored in each view's tag. getView inflates a row and builds
 * its holder only when no recycled view is passed in. It then restyles every field, so nothing
 * from the lecture shown earlier remains.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class ScheduleSimpleAdapter extends BaseListAdapter<Lecture> {


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled convertView already carries its holder in its tag, so view lookups by id
        // happen once per row view.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.adapter_select_lecture, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setTag(holder);
        final Lecture lecture = dataList.get(position);
        holder.lecture = lecture;
        // Color and weight are reset before the highlight check, because a recycled row that
        // showed a highlighted lecture would otherwise stay bold.
        holder.lectureTitle.setTextColor(holder.getContext().getResources().getColor(R.color.text));
        holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));
        holder.lectureTitle.setText(lecture.getName());
        if (lecture.getHighlight().equals("1")) {
            holder.lectureTitle.setTextColor(holder.getContext().getResources().getColor(R.color.textHeader));
            holder.lectureTitle.setTypeface(holder.lectureTitle.getTypeface(), Typeface.BOLD);
        }
        // Only the first two tags are shown; Color.parseColor throws on a color string it cannot
        // parse, and mutate lets each chip be recolored on its own.
        List<Tag> tags = lecture.getTags();
        if(tags.size() > 0){
            holder.lectureTag1.setText(tags.get(0).getName());
            holder.lectureTag1.setVisibility(View.VISIBLE);
            GradientDrawable drawable = (GradientDrawable)holder.lectureTag1.getBackground().mutate();
            drawable.setColor(Color.parseColor(tags.get(0).getColor()));
            drawable.setStroke(1, Color.parseColor(tags.get(0).getColor()));
        }else{
            holder.lectureTag1.setVisibility(View.GONE);
        }
        if(tags.size() > 1){
            holder.lectureTag2.setText(tags.get(1).getName());
            holder.lectureTag2.setVisibility(View.VISIBLE);
            GradientDrawable drawable = (GradientDrawable)holder.lectureTag2.getBackground().mutate();
            drawable.setColor(Color.parseColor(tags.get(1).getColor()));
            drawable.setStroke(1, Color.parseColor(tags.get(1).getColor()));
        }else{
            holder.lectureTag2.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the looked-up views and the lecture last bound; the root view supplies the context
     * used for resources.
     */
    public class ViewHolder{
        public TextView lectureTitle;
        public TextView  lectureTag1, lectureTag2;
        public Lecture lecture;
        public View rootView;

        public ViewHolder(View rootView) {
            lectureTitle = (TextView) rootView.findViewById(R.id.lectureTitle);
            lectureTag1 = (TextView) rootView.findViewById(R.id.lectureTag1);
            lectureTag2 = (TextView) rootView.findViewById(R.id.lectureTag2);
            this.rootView = rootView;
        }

        public Context getContext(){
            return rootView.getContext();
        }
    }
}
