/*
 * Binds Event items to list_events rows in a RecyclerView. onCreateViewHolder passes the inherited
 * click listener to each new holder, and onBindViewHolder stores the event on the holder and
 * delegates to the static eventBinder. eventBinder is public and takes the views as arguments, so
 * other code can fill the same kinds of views without this adapter. It builds an upper-cased date
 * range, chooses the place label from whether the event is presential, and loads or defaults the
 * cover image.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.view.RowLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventsAdapter extends BaseRecyclerAdapter<Event, EventsAdapter.ViewHolder> {

    private GlobalContents globalContents;

    public EventsAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_events, parent, false);
        // The listener is read when the holder is created, so a holder made before the listener is
        // set keeps the older value.
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(EventsAdapter.ViewHolder holder, int position) {
        holder.event = dataList.get(position);
        eventBinder(
                holder.event,
                holder.imageLocation,
                holder.eventPlace,
                holder.eventName,
                holder.eventDuration,
                holder.eventCover,
                globalContents);

    }

    /**
     * Every field is set on each call, so recycled rows keep nothing from an earlier event.
     */
    public static void eventBinder(
            Event event,
            TextView imageLocation,
            TextView eventPlace,
            TextView eventName,
            TextView eventDuration,
            ImageView eventCover,
            GlobalContents globalContents) {

        // If parsing or formatting throws, the text stays as far as it got, and it is empty when
        // the begin date fails to parse.
        String date = "";
        try {
            Calendar calendar = Calendar.getInstance();
            // Dates are strings of seconds; Long.parseLong makes the product long, so "1500000000"
            // becomes 1,500,000,000,000 ms.
            calendar.setTimeInMillis(Long.parseLong(event.getDateBegin()) * 1000);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(Long.parseLong(event.getDateEnd()) * 1000);

            SimpleDateFormat formatter = UTCDate.format("MMM dd");
            date = formatter.format(calendar.getTime());
            // The result has the form "MMM dd - MMM dd", and the year is appended next.
            date += " - " + formatter.format(calendarEnd.getTime());

            formatter = UTCDate.format("yyyy");
            // The year comes from the end date only, so a range crossing a year boundary shows
            // only the end year.
            date += ", " + formatter.format(calendarEnd.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Online events show the online string in place of an address.
        if (!event.isPresential()) {
            imageLocation.setText(R.string.md_language);
            eventPlace.setText(R.string.online);
        } else {
            imageLocation.setText(R.string.md_place);
            eventPlace.setText(event.getAddress());
        }

        eventName.setText(event.getName());
        eventDuration.setText(date.toUpperCase());

        // The placeholder cover path and an empty path both show the default cover image.
        if (!event.getCover().equals("images/512-InEvent-iOS.png") && !event.getCover().equals("")) {
            String imgPath = event.getCover();
            // R.drawable.event_cover is passed along with the cover path as the fallback image.
            globalContents.getImageLoader(imgPath, eventCover, R.drawable.event_cover);
        } else {
            eventCover.setImageResource(R.drawable.event_cover);
        }
    }

    /**
     * The holder keeps its bound event so click handlers can tell which event was tapped.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Event event;

        public TextView eventName;
        public ProgressBar eventCoverProgress;
        public TextView eventDuration;
        public TextView eventPlace;
        public ImageView eventCover;
        public RowLayout layoutTags;

        public TextView imageLocation;

        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            // A tap anywhere on the row goes to this holder's onClick.
            itemView.setOnClickListener(this);

            this.onClickListener = onClickListener;
            eventName = (TextView) itemView.findViewById(R.id.textEventName);
            eventCoverProgress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            eventDuration = (TextView) itemView.findViewById(R.id.textEventDuration);
            eventPlace = (TextView) itemView.findViewById(R.id.textEventPlace);
            eventCover = (ImageView) itemView.findViewById(R.id.imageEventCover);
            layoutTags = (RowLayout) itemView.findViewById(R.id.layoutTags);

            imageLocation = (TextView) itemView.findViewById(R.id.imageLocation);

        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored.
            if (onClickListener != null)
                onClickListener.onItemClick(view, this);
        }
    }
}
