/*
 * Lists lodgings with an availability colour strip, the name, an optional description and a row of
 * up to five member avatars, plus a "+ n" avatar for the rest. When there are no members, a
 * separate empty layout is shown instead. GlobalContents is fetched on the first bind from the
 * row's context, and drawRoundedPicture relies on it already being set. Row clicks go to the base
 * adapter's onClickListener when one is set.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.view.Picture;

import java.util.List;

public class LodgingAdapter extends BaseRecyclerAdapter<Lodging, LodgingAdapter.ViewHolder> {
    /**
     * Set on the first bind, because the adapter has no constructor that receives a context.
     */
    private GlobalContents globalContents = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.lodging = dataList.get(position);

        if(globalContents == null)
            globalContents = GlobalContents.getGlobalContents(holder.getContext());

        // Green means there is room left. For example, capacity 4 with 3 subscriptions is green,
        // while capacity 4 with 4 subscriptions takes the other colour.
        if(holder.lodging.getCapacity() > holder.lodging.getSubscriptions())
            holder.indicator.setBackgroundColor(holder.getContext().getResources().getColor(R.color.infoBoxGreen));
        else
            holder.indicator.setBackgroundColor(holder.getContext().getResources().getColor(R.color.backgroundMaxContrast));

        holder.textName.setText(holder.lodging.getName());

        holder.textDescription.setText(holder.lodging.getDescription());

        // Avatars are added as new child views on each bind, so the old row's avatars must be
        // removed first.
        holder.peopleLayout.removeAllViews();

        // An empty description hides the text view; the visibility is set both ways because the
        // holder may be recycled.
        if(holder.lodging.getDescription().equals(""))
            holder.textDescription.setVisibility(View.GONE);
        else
            holder.textDescription.setVisibility(View.VISIBLE);

        List<Person> peopleList = holder.lodging.getPeopleList();

        // An empty list shows the empty layout in place of the avatars.
        if(peopleList.size() != 0){
            int max = 5;
            int currentCount = 0;

            for(Person p : peopleList){
                drawRoundedPicture(p.isLodgingRoomConfirmed(), p.getName(), p.getImage(), holder);

                currentCount++;

                // Stops after five avatars, counting both confirmed and unconfirmed people.
                if(currentCount == max){
                    break;
                }
            }

            // With 8 people, five avatars are drawn and then a "+ 3" placeholder. With exactly 5
            // people, no placeholder is drawn, because the size is not greater than max.
            if(currentCount == max && peopleList.size() > max) {
                int restSearch = peopleList.size() - currentCount;

                String ph = "+ " + restSearch;

                // Passes true so the placeholder stays fully opaque, and an empty URL because the
                // placeholder has no picture.
                drawRoundedPicture(true, ph, "", holder);
            }

            holder.withLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
        }else{
            holder.withLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a new Picture for each person and appends it to peopleLayout, then asks
     * GlobalContents to load the image. Unconfirmed people are drawn at half opacity.
     */
    private void drawRoundedPicture(boolean isConfirmed, String name, String imageUrl, ViewHolder holder){
        Picture img = new Picture(holder.getContext());

        // LinearLayout.LayoutParams takes its size in pixels, so this is a 64 by 64 pixel square
        // that does not scale with screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(64, 64);
        params.gravity = Gravity.CENTER_VERTICAL;
        img.setLayoutParams(params);

        holder.peopleLayout.addView(img);

        globalContents.getImageLoader(imageUrl, img, name);

        if(!isConfirmed)
            img.setAlpha(0.5f);
    }

    /**
     * An inner class, so onClick reads the onClickListener that this adapter inherits.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View rootView;

        public LinearLayout peopleLayout;

        public View indicator;
        public TextView textName;
        public TextView textDescription;

        public LinearLayout withLayout;
        public LinearLayout emptyLayout;

        public Lodging lodging;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            rootView.setOnClickListener(this);

            indicator = rootView.findViewById(R.id.indicator);

            textName = (TextView) rootView.findViewById(R.id.textName);
            textDescription = (TextView) rootView.findViewById(R.id.textDescription);

            withLayout = (LinearLayout) rootView.findViewById(R.id.withLayout);
            emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);

            peopleLayout = (LinearLayout) rootView.findViewById(R.id.peopleLayout);
        }

        @Override
        public void onClick(View view) {
            if(onClickListener != null)
                onClickListener.onItemClick(view, this);
        }

        /**
         * Gives bind code a context without keeping one on the adapter.
         */
        public Context getContext(){
            return rootView.getContext();
        }
    }
}
