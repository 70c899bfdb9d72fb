/*
 * Shows pairs of a label and a count in a RecyclerView, putting each Data item's target in one
 * TextView and its amount as text in the other. Rows come from the inherited dataList by position.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

public class EventStatisticsAdapter extends BaseRecyclerAdapter<EventStatisticsAdapter.Data, EventStatisticsAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event_statistics, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventStatisticsAdapter.ViewHolder holder, int position) {
        Data data = dataList.get(position);
        holder.textTarget.setText(data.target);
        // amount is an Integer, so String.valueOf resolves to the Object overload, and a null
        // amount shows as the text "null".
        holder.textAmount.setText(String.valueOf(data.amount));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTarget;
        public TextView textAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            this.textTarget = (TextView) itemView.findViewById(R.id.textTarget);
            this.textAmount = (TextView) itemView.findViewById(R.id.textAmount);
        }
    }

    /**
     * A single row's values. Both fields are public and can be changed after construction.
     */
    public static class Data {
        public String target;
        public Integer amount;

        public Data(String target, Integer amount){
            this.target = target;
            this.amount = amount;
        }

    }

}
