/*
 * Shows a list of people in one of two modes, chosen at construction. Full mode shows the
 * headline, up to two tags in each tag's own colour, a favorite icon, a private marker, and a
 * label: R.string.me for the signed-in user or "1st" for an ally. Simplified mode hides all of
 * those and shows only the picture, the name, and an R.string.nfc label when the person's NFC
 * value is not empty. Storage and tag filtering come from NetworkingBaseAdapter.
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
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class NetworkingPeopleAdapter extends NetworkingBaseAdapter<Person, NetworkingPeopleAdapter.ViewHolder> {

    private GlobalContents globalContents;

    private Person user;

    /**
     * Fixed for the adapter's life; each display choice in onBindViewHolder checks it.
     */
    private boolean simplified;

    public NetworkingPeopleAdapter(Activity activity, boolean simplified) {
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
        this.simplified = simplified;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_networking_people, viewGroup, false);
        return new ViewHolder(itemView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Person data = dataList.get(position);
        viewHolder.data = data;
        // Resets the reused holder to the default picture before asking for this person's image,
        // so it does not start from the previous row's picture.
        viewHolder.personPicture.setImageResource(R.drawable.default_picture);
        globalContents.getImageLoader(data.getImage(), viewHolder.personPicture, data.getName());

        if (data.isPrivate() && !simplified) {
            viewHolder.invisibleIndicator.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.invisibleIndicator.setVisibility(View.GONE);
        }

        if (simplified) {
            if (!data.getNfc().equals("")) { // User nfc
                viewHolder.allyIndicator.setVisibility(View.VISIBLE);
                viewHolder.allyIndicator.setText(R.string.nfc);
            }
            else {
                viewHolder.allyIndicator.setVisibility(View.GONE);
            }
        }
        else {
            // Full mode reads user.getPersonID(), so it needs a signed-in user. The user's own row
            // shows the me label even if they are also an ally.
            if (data.getPersonID() == user.getPersonID()) { // Is user
                viewHolder.allyIndicator.setVisibility(View.VISIBLE);
                viewHolder.allyIndicator.setText(R.string.me);
            }
            else {
                // The text is set for every non-user row, so a label reused from a me row never
                // shows the wrong text; visibility then follows isAlly.
                viewHolder.allyIndicator.setText("1st");

                if (data.isAlly()) {
                    viewHolder.allyIndicator.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.allyIndicator.setVisibility(View.GONE);
                }
            }
        }

        viewHolder.personName.setText(data.getName());

        viewHolder.personHeadline.setText(data.getHeadline());

        if (!data.getHeadline().equals("") && !simplified) {
            viewHolder.personHeadline.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.personHeadline.setVisibility(View.GONE);
        }

        // Tags are looked up for the current event at each bind.
        List<Tag> tags = data.getTags(globalContents.getCurrentEvent());

        if (tags.size() > 0 && !simplified) {
            viewHolder.personTag1.setText(tags.get(0).getName());
            viewHolder.personTag1.setVisibility(View.VISIBLE);

            // mutate() gives this chip its own drawable state, because drawables loaded from one
            // resource share state and a colour set here would otherwise show on other rows.
            // Color.parseColor throws IllegalArgumentException if the tag colour is not in a form
            // it accepts, such as #RRGGBB.
            GradientDrawable shape = (GradientDrawable) viewHolder.personTag1.getBackground().mutate();
            shape.setColor(Color.parseColor(tags.get(0).getColor()));
            // A 1-pixel stroke in the fill colour makes the border blend into the chip.
            shape.setStroke(1, Color.parseColor(tags.get(0).getColor()));
        }
        else {
            viewHolder.personTag1.setVisibility(View.GONE);
        }

        // Example: with tags [A, B, C] in full mode, the chips show A and B; in simplified mode
        // both chips are hidden whatever the tags.
        if (tags.size() > 1 && !simplified) {
            viewHolder.personTag2.setText(tags.get(1).getName());
            viewHolder.personTag2.setVisibility(View.VISIBLE);

            GradientDrawable shape = (GradientDrawable) viewHolder.personTag2.getBackground().mutate();
            shape.setColor(Color.parseColor(tags.get(1).getColor()));
            shape.setStroke(1, Color.parseColor(tags.get(1).getColor()));
        }
        else {
            viewHolder.personTag2.setVisibility(View.GONE);
        }

        if (data.isFavorite() && !simplified) {
            viewHolder.iconFavorite.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.iconFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one row's subviews and the bound Person. rootView is private, so callers reach the row
     * only through getContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnClickListener<ViewHolder> onClickListener;

        private View rootView;
        public Person data;

        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public ImageView iconFavorite;
        public View invisibleIndicator;
        public TextView allyIndicator;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            this.rootView = itemView;

            rootView.setOnClickListener(this);

            this.onClickListener = onClickListener;

            this.personPicture = (ImageView) itemView.findViewById(R.id.personPicture);
            this.personName = (TextView) itemView.findViewById(R.id.name);
            this.personHeadline = (TextView) itemView.findViewById(R.id.headline);
            this.personTag1 = (TextView) itemView.findViewById(R.id.personTag1);
            this.personTag2 = (TextView) itemView.findViewById(R.id.personTag2);
            this.iconFavorite = (ImageView) itemView.findViewById(R.id.iconFavorite);
            this.invisibleIndicator = itemView.findViewById(R.id.invisibleIndicator);
            this.allyIndicator = (TextView) itemView.findViewById(R.id.allyIndicator);
        }

        @Override
        public void onClick(View v) { // On item click
            // Clicks are dropped when no listener was given at creation.
            if (onClickListener != null) onClickListener.onItemClick(v, this);
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }

}
