/*
 * Lists sync reports from PendingRequestsActivity with one row per module: a shortened module
 * name, the pending count, the synced count and their sum.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.R;

public class PendingRequestAdapter extends BaseRecyclerAdapter<PendingRequestsActivity.Report, PendingRequestAdapter.ViewHolder> {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_pending_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PendingRequestsActivity.Report data = dataList.get(position);
        String name = data.getModule();
        // Only the part after the last "." is kept, and then only the part after the last "$". For
        // example, "com.a.SyncTask$Lecture" becomes "Lecture". A name with no "." is kept whole,
        // even if it contains "$".
        if (name.contains(".")) {
            String[] split = name.split("\\.");
            String last = split[split.length-1];
            if (last.contains("$")) {
                String[] split2 = last.split("\\$");
                name = split2[split2.length-1];
            } else {
                name = last;
            }
        }

        holder.txtModule.setText(name);
        // A null count shows as 0, and the total adds the two counts with null taken as 0, so
        // synced 4 and pending null show a total of 4.
        holder.txtPending.setText(String.valueOf(data.getTotalPending() == null ? 0 : data.getTotalPending()));
        holder.txtSync.setText(String.valueOf(data.getTotalSync() == null ? 0 : data.getTotalSync()));
        holder.txtTotal.setText(String.valueOf(
                (data.getTotalSync() == null ? 0 : data.getTotalSync()) +
                        (data.getTotalPending() == null ? 0 : data.getTotalPending())
        ));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtModule;
        public TextView txtPending;
        public TextView txtSync;
        public TextView txtTotal;

        public ViewHolder(View root) {
            super(root);
            this.txtModule = (TextView) root.findViewById(R.id.txtModule);
            this.txtPending = (TextView) root.findViewById(R.id.txtPending);
            this.txtSync = (TextView) root.findViewById(R.id.txtSync);
            this.txtTotal = (TextView) root.findViewById(R.id.txtTotal);
        }
    }
}
