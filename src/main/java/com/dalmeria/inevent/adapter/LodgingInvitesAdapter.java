/*
 * Shows one row per lodging invitation, titled with the lodging's name placed into a formatted
 * string resource. Each bind stores the Lodging on the holder. Row clicks pass that holder to the
 * base adapter's onClickListener when one is set.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lodging;

public class LodgingInvitesAdapter extends BaseRecyclerAdapter<Lodging, LodgingInvitesAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging_invites, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.lodging = dataList.get(position);

        // String.format puts the lodging name into the resource's format string, and Html.fromHtml
        // turns any markup in the result into styled text.
        holder.inviteTitle.setText(Html.fromHtml(
                String.format(holder.getContext().getString(R.string.lodging_invites_description), holder.lodging.getName())
        ));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View rootView;

        public TextView inviteTitle;
        public View inviteAction;

        /**
         * Set on every bind, so a click listener gets the lodging the row currently shows.
         */
        public Lodging lodging;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            rootView.setOnClickListener(this);

            inviteTitle = (TextView) rootView.findViewById(R.id.inviteTitle);
            inviteAction = rootView.findViewById(R.id.inviteAction);
        }

        /**
         * Does nothing when the adapter has no listener set.
         */
        @Override
        public void onClick(View view) {
            if(onClickListener != null)
                onClickListener.onItemClick(view, this);
        }

        /**
         * Supplies the context used to read the string resource while binding.
         */
        public Context getContext(){
            return rootView.getContext();
        }
    }
}
