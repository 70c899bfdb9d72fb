/*
 * Shows people as rows with a picture, name and headline, plus up to two tag chips on a fixed grey
 * background. Unlike the other networking adapters, it declares its own OnClickListener with
 * separate callbacks for the row and for the favorite action, set through setOnClickListener. Data
 * storage and tag filtering come from NetworkingBaseAdapter.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class NetworkingFavoriteAdapter extends NetworkingBaseAdapter<Person, NetworkingFavoriteAdapter.ViewHolder> {

    private GlobalContents globalContents;

    private Person user;
    private Event event;

    /**
     * Passed to each ViewHolder in onCreateViewHolder, so a listener set after holders exist
     * reaches only holders created afterwards.
     */
    private OnClickListener<ViewHolder> onClickListener;

    public void setOnClickListener(OnClickListener<ViewHolder> onClickListener) {
        this.onClickListener = onClickListener;
    }

    public NetworkingFavoriteAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_networking_favorite, viewGroup, false);
        return new ViewHolder(itemView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Person data = dataList.get(position);
        viewHolder.data = data;
        globalContents.getImageLoader(data.getImage(), viewHolder.personPicture, data.getName());
        viewHolder.personName.setText(data.getName());
        viewHolder.personHeadline.setText(data.getHeadline());

        // An empty headline hides the view so the row keeps no blank space. Both branches set
        // visibility because holders are recycled.
        if (data.getHeadline().equals("")) {
            viewHolder.personHeadline.setVisibility(View.GONE);
        }
        else {
            viewHolder.personHeadline.setVisibility(View.VISIBLE);
        }

        // Tags come from the current event read at bind time, not from the event cached in the
        // constructor.
        List<Tag> tags = data.getTags(globalContents.getCurrentEvent());

        // Only the first two tags are shown. With one tag the second chip is hidden, and with none
        // both are. Example: tags [Design, Java, Music] show Design and Java.
        if (tags.size() > 0) {
            viewHolder.personTag1.setText(tags.get(0).getName());
            viewHolder.personTag1.setVisibility(View.VISIBLE);

            // The chip background must be a GradientDrawable or the cast throws. Its fill is set
            // to the same grey for each chip.
            GradientDrawable shape = (GradientDrawable) viewHolder.personTag1.getBackground();
            shape.setColor(Color.parseColor("#e5e5e5"));
        }
        else {
            viewHolder.personTag1.setVisibility(View.GONE);
        }

        if (tags.size() > 1) {
            viewHolder.personTag2.setText(tags.get(1).getName());
            viewHolder.personTag2.setVisibility(View.VISIBLE);

            GradientDrawable shape = (GradientDrawable) viewHolder.personTag2.getBackground();
            shape.setColor(Color.parseColor("#e5e5e5"));
        }
        else {
            viewHolder.personTag2.setVisibility(View.GONE);
        }
    }

    /**
     * Row callbacks: onItemClick for the row itself and onStarClick for the favorite action view.
     */
    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onItemClick(View v, T viewHolder);
        void onStarClick(View view, T viewHolder);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnClickListener<ViewHolder> onClickListener;

        public View view;
        public Person data;

        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public TextView favoriteAction;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.view = itemView;

            this.onClickListener = onClickListener;

            personPicture = (ImageView) itemView.findViewById(R.id.personPicture);
            personName = (TextView) itemView.findViewById(R.id.name);
            personHeadline = (TextView) itemView.findViewById(R.id.headline);
            personTag1 = (TextView) itemView.findViewById(R.id.personTag1);
            personTag2 = (TextView) itemView.findViewById(R.id.personTag2);
            favoriteAction = (TextView) itemView.findViewById(R.id.favoriteAction);
            // The string tag marks this view so onClick can tell a favorite tap from a row tap,
            // since both use this holder as their listener.
            favoriteAction.setTag("favorite");
            favoriteAction.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) { // On favorite action or item click
            // A view tagged favorite goes to onStarClick and any other goes to onItemClick. With
            // no listener set, taps are ignored.
            if (v.getTag() != null && v.getTag().equals("favorite")) {
                if (onClickListener != null) onClickListener.onStarClick(v, this);
            }
            else {
                if (onClickListener != null) onClickListener.onItemClick(v, this);
            }
        }

        /**
         * Context of the row view, usable by listeners that hold only the holder.
         */
        public Context getContext() {
            return view.getContext();
        }
    }

}
