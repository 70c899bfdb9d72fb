/*
 * A list adapter for the printers found while scanning. It holds at most one entry per address and
 * keeps the list sorted by name.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Custom adapter for the printers found when searching them.
 */
public class PrintersAdapter extends BaseListAdapter<PrintersAdapter.Data> {

    /**
     * An entry whose address is already listed is dropped. The list is sorted again and listeners
     * are notified even when nothing was added. Example: adding ("A1", "Zeta"), then ("A2",
     * "Alpha"), then ("A1", "Other") gives Alpha, Zeta.
     */
    @Override
    public void addToDataList(Data data) {
        boolean has = false;

        for (Data i : dataList) {
            if (i.address.equals(data.address)) {
                has = true;
            }
        }

        if (!has) {
            super.addToDataList(data);
        }

        // Ordering the printers
        Collections.sort(dataList, new Comparator<Data>() {
            public int compare(Data left, Data right) {
                return(left.name.compareTo(right.name));
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printers, parent, false);
        TextView name = (TextView) view.findViewById(R.id.name);

        name.setText(dataList.get(position).name);

        return(view);
    }

    /**
     * Swaps in a new empty list instead of clearing the old one.
     */
    public void resetDataList() {
        dataList = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Data class to store printers found while scanning.
     */
    public static class Data {
        public String address;
        public String name;

        public Data(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }
}
