/*
 * Backs a menu list in which one row at a time is highlighted as selected. Each row shows, from a
 * Data entry, a title, an optional subtitle, an icon string and an optional numeric badge.
 * setSelectedPosition moves the highlight and redraws the list.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.List;

public class MenuEventAdapter extends BaseAdapter {

    /**
     * The position of the highlighted row. It starts at the first row and is not adjusted when the
     * list changes.
     */
    private int mCurrentSelectedPosition = 0;
    private Activity activity;

    /**
     * Wraps a menu entry's tag value; it is set on the row's ViewHolder each time the row is
     * bound.
     */
    public static class MenuIdentification {
        public int id;
    }

    public class ViewHolder {
        public TextView textTitle;
        public TextView textSubTitle;
        public NewTextView imageIcon;
        public MenuIdentification identification;
        public NewTextView textBadge;
    }

    /**
     * A menu entry: tag identifies the entry, icon is text shown in the icon view, and a badge of
     * 0 means no badge.
     */
    public static class Data {
        public int tag;
        public String title;
        public String subtitle;
        public String icon;
        public int badge;
    }

    protected List<Data> dataList = new ArrayList<>();

    public MenuEventAdapter(Activity a) {
        this.activity = a;
    }

    public void setDataList(List<Data> newDataList) {
        dataList = newDataList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are plain positions, so an entry's ID changes when it moves.
        return position;
    }

    private int getColor(int id) {
        return activity.getResources().getColor(id);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_menu_event, null);

            viewHolder = new ViewHolder();
            viewHolder.textTitle = (TextView) view.findViewById(R.id.textTitle);
            viewHolder.textSubTitle = (TextView) view.findViewById(R.id.textSubTitle);
            viewHolder.imageIcon = (NewTextView) view.findViewById(R.id.imageIcon);
            viewHolder.textBadge = (NewTextView) view.findViewById(R.id.textBadge);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Data data = dataList.get(position);

        // The selected row gets the selected background and the header color for its title,
        // subtitle and icon. Every other row is reset to the light background and the regular
        // color, which recycled views need.
        if (mCurrentSelectedPosition == position) {
            view.setBackgroundResource(R.drawable.button_transparent_selected);

            viewHolder.textTitle.setTextColor(getColor(R.color.textHeader));
            viewHolder.textSubTitle.setTextColor(getColor(R.color.textHeader));
            viewHolder.imageIcon.setTextColor(getColor(R.color.textHeader));
        }
        else{
            view.setBackgroundResource(R.drawable.button_transparent_extra_light);

            viewHolder.textTitle.setTextColor(getColor(R.color.textRegular));
            viewHolder.textSubTitle.setTextColor(getColor(R.color.textRegular));
            viewHolder.imageIcon.setTextColor(getColor(R.color.textRegular));
        }

        viewHolder.textTitle.setText(data.title);

        // An empty subtitle hides its view. The subtitle must not be null, because equals is
        // called on it.
        if(!data.subtitle.equals("")) {
            viewHolder.textSubTitle.setText(data.subtitle);
            viewHolder.textSubTitle.setVisibility(View.VISIBLE);
        }else{
            viewHolder.textSubTitle.setVisibility(View.GONE);
        }

        viewHolder.imageIcon.setText(data.icon);

        // A new identification is made on every bind, so a recycled row carries the tag of the
        // entry it now shows.
        viewHolder.identification = new MenuIdentification();
        viewHolder.identification.id = data.tag;

        // A badge count of 0 hides the badge. Any other value, negative ones included, is shown as
        // its decimal text, so 3 shows "3".
        if(data.badge == 0) {
            viewHolder.textBadge.setVisibility(View.GONE);
        }
        else {
            viewHolder.textBadge.setVisibility(View.VISIBLE);
            viewHolder.textBadge.setText(String.valueOf(data.badge));
        }

        return view;
    }

    public void setSelectedPosition(int pos){
        mCurrentSelectedPosition = pos;
        this.notifyDataSetChanged();
    }
}
