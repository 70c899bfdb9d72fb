/*
 * Shows LinkItem titles in a list. Each bind tags the row's root view with its LinkItem, so the
 * click listener, which receives that root view, can read the item back with getTag. The listener
 * is captured when each holder is created, so it must be set before the list builds its rows.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.LinkItem;

public class LinkAdapter extends BaseRecyclerAdapter<LinkItem, LinkAdapter.ViewHolder> {

    private OnClickListener onClickListener;

    /**
     * Holders already created keep the listener they were given, so changing it later only affects
     * new holders.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootview = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_link_item, parent, false);
        return new ViewHolder(rootview, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinkItem dataRow = dataList.get(position);
        holder.stringLink.setText(dataRow.getTitle());
        // Sets the tag again on every bind because the root view is recycled across items.
        holder.rootView.setTag(dataRow);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public OnClickListener<ViewHolder> onClickListener;
        public View rootView;
        public TextView stringLink;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);

            rootView.setOnClickListener(this);

            this.rootView = rootView;
            this.onClickListener = onClickListener;
            this.stringLink = (TextView) rootView.findViewById(R.id.stringLink);
        }

        @Override
        public void onClick(View view) {
            // Passes the stored root view; since the click listener is registered on that same
            // view, it is also the view that was clicked.
            onClickListener.onItemClick(rootView, this);
        }
    }
}
