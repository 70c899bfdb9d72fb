/*
 * Base for ListView adapters that keeps items in a list, uses each position as its id, and calls
 * notifyDataSetChanged after every change so attached views redraw.
 */
package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<I> extends BaseAdapter {

    protected List<I> dataList = new ArrayList<>();

    public void addToDataList(I data) {

        dataList.add(data);
        notifyDataSetChanged();
    }

    public void addToDataList(List<I> data) {

        dataList.addAll(data);
        notifyDataSetChanged();
    }

    public void setDataList(List<I> list) {

        // A null list becomes an empty one; a non-null list is used as is, not copied.
        dataList = list == null ? new ArrayList<I>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    @Override
    public I getItem(int pos) {

        return dataList.get(pos);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
