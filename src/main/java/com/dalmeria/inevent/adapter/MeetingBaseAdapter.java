/*
 * Holds the shared list of sortable agenda items for the meeting adapters and answers the count,
 * item and ID queries, while subclasses supply getView.
 */
package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.SortableModel;

import java.util.ArrayList;
import java.util.List;

public abstract class MeetingBaseAdapter extends BaseAdapter {
    protected List<SortableModel> dataList = new ArrayList<>();

    public void setDataList(List<SortableModel> newDataList) {
        // A null list is ignored and the previous list is kept. A new list invalidates the whole
        // data set rather than just signalling a change.
        if(newDataList != null) {
            dataList = newDataList;
            this.notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public SortableModel getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are the items' dates, so two items with the same date share an ID.
        return dataList.get(position).getDate();
    }
}
