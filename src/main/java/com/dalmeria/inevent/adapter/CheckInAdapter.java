/*
 * Lists people in a RecyclerView for check-in, each row showing a picture, name, headline and a
 * status bullet that reflects isPresent. Holders route taps on the row to onItemClick and taps on
 * the bullet to onCheckInClick, both with the adapter position, through the adapter's own
 * two-callback listener. hasItem lets callers test by person id whether someone is already in the
 * list.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class CheckInAdapter extends BaseRecyclerAdapter<Person, CheckInAdapter.ViewHolder> {

    /**
     * Typed as this class's own OnClickListener interface, not the base class's. So this field and
     * its setter are separate from the inherited listener field and setOnClickListener.
     */
    private OnClickListener onClickListener;
    private GlobalContents globalContents;

    public CheckInAdapter(Activity activity) {

        globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_check_in, parent, false);

        // Each holder keeps the listener set when it was created, so a later setOnClickListener
        // reaches only holders created afterwards.
        return new ViewHolder(convertView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Person data = dataList.get(position);

        viewHolder.data = data; //save data

        // The default is set before the loader call, so a recycled row starts from the default
        // rather than the previous person's picture.
        viewHolder.personPicture.setImageResource(R.drawable.default_picture);
        globalContents.getImageLoader(data.getImage(), viewHolder.personPicture, data.getName());

        viewHolder.personName.setText(data.getName());
        viewHolder.personHeadline.setText(data.getHeadline());

        // The headline must be non-null since equals is called on it; an empty one hides the view.
        if (data.getHeadline().equals("")) {

            viewHolder.personHeadline.setVisibility(View.GONE);
        }
        else {

            viewHolder.personHeadline.setVisibility(View.VISIBLE);
        }

        // Present people get the filled bullet with a check glyph and the confirmed status. Others
        // get the plain bullet drawable with no text, reset explicitly because holders are
        // recycled.
        if (data.isPresent()) {

            viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin_filled);
            viewHolder.bullet.setText(R.string.md_check);
            viewHolder.status.setText(R.string.text_status_check_in_confirmed);
        }
        else {

            viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin);
            viewHolder.bullet.setText("");
            viewHolder.status.setText(R.string.text_status_check_in);
        }
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Matches on personID rather than equals and scans the current dataList, which after filtering
     * through the base class holds only the filtered rows. person must be non-null.
     */
    public boolean hasItem(Person person) {

        for (Person p : dataList) {

            if (p.getPersonID() == person.getPersonID()) {

                return true;
            }
        }

        return false;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Person data;
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView bullet;
        public TextView status;

        private View rootView;
        private CheckInAdapter.OnClickListener onClickListener;

        private final String CLICK_CHECK_IN = "clickCheckIn";


        public ViewHolder(View rootView, CheckInAdapter.OnClickListener onClickListener) {

            super(rootView);

            this.rootView = rootView;

            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            personPicture = (ImageView)rootView.findViewById(R.id.personPicture);
            personName = (TextView)rootView.findViewById(R.id.name);
            personHeadline = (TextView)rootView.findViewById(R.id.headline);
            bullet = (TextView)rootView.findViewById(R.id.bullet);
            status = (TextView) rootView.findViewById(R.id.status);

            // Only the bullet is tagged, so in onClick a null tag means the row itself was tapped.
            bullet.setTag(CLICK_CHECK_IN);
            bullet.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if(onClickListener != null && view.getTag() != null) {

                if(view.getTag().equals(CLICK_CHECK_IN)) {

                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the tap
                    // lands while the holder's data is being updated, and it is passed on
                    // unchanged.
                    onClickListener.onCheckInClick(view, this, getAdapterPosition());
                }

            }
            else if(onClickListener != null) {

                onClickListener.onItemClick(view, this, getAdapterPosition());
            }
        }

        public Context getContext() {

            return rootView.getContext();
        }

    }


    public interface OnClickListener {

        void onItemClick(View viewClicked, CheckInAdapter.ViewHolder viewHolder, int position);
        void onCheckInClick(View viewClicked, CheckInAdapter.ViewHolder viewHolder, int position);
    }
}
