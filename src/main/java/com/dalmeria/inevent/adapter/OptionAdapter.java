package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the answer options typed for a new quiz, one text per row, in the order they were added.
 */
public class OptionAdapter extends BaseAdapter {

    private List<String> data = new ArrayList<>();
    private LayoutInflater inflater;

    public OptionAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String option) {
        data.add(option);

        notifyDataSetChanged();
    }

    public List<String> getItemList() {
        return data;
    }

    @Override
    public int getCount() { return data.size(); }

    @Override
    public String getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(data.get(i));

        return view;
    }

}
