package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places of the current event's activities, for the schedule's place filter. The selected row is
 * highlighted; -1 selects none.
 */
public class PlaceFilterAdapter extends BaseListAdapter<PlaceFilterAdapter.Data> {

    private int selectedItem = -1;

    public static class Data {
        public int placeID;
        public String placeName;

        /**
         * The distinct places of the stored lectures of the current event, by name. A placeID of 0
         * means a lecture without a place.
         */
        public static List<Data> buildDataList(Context context) {
            List<Data> dataList = new ArrayList<>();
            Set<Integer> placeIDs = new HashSet<>();
            try {
                List<Lecture> lectures = ContentHelper.getDbHelper(context).getLectureDao().queryBuilder()
                        .orderBy("placeName", true)
                        .where().eq("eventID", GlobalContents.getGlobalContents(context).getCurrentEvent().getEventID())
                        .and().ne("placeID", 0)
                        .query();
                for (Lecture lecture : lectures) {
                    if (placeIDs.add(lecture.getPlaceID())) {
                        Data data = new Data();
                        data.placeID = lecture.getPlaceID();
                        data.placeName = lecture.getPlaceName();
                        dataList.add(data);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return dataList;
        }
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    public void setSelectedItemByID(int placeID) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).placeID == placeID) {
                setSelectedItem(i);
                return;
            }
        }
        setSelectedItem(-1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        Context context = parent.getContext();
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getItem(position).placeName);
        boolean selected = position == selectedItem;
        text.setTextColor(ContextCompat.getColor(context, selected ? R.color.actionBarBackground : R.color.text));
        convertView.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.textareaGray) : Color.TRANSPARENT);
        return convertView;
    }
}
