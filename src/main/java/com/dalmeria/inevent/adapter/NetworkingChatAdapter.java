/*
 * Displays one row per conversation from a PersonChat list. Each row shows the person's picture
 * and name, the last message and its hour and minute, plus markers for a message the signed-in
 * user sent, for unread messages and for a favorite contact. List storage and tag filtering come
 * from NetworkingBaseAdapter. Each row's ViewHolder hands clicks to the listener it was given when
 * created.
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
import com.dalmeria.inevent.content.PersonChat;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NetworkingChatAdapter extends NetworkingBaseAdapter<PersonChat, NetworkingChatAdapter.ViewHolder> {

    private GlobalContents globalContents;

    private Person user;

    public NetworkingChatAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        // Read once at construction; if no user is signed in it stays null, and no row is then
        // marked as sent by the user.
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_networking_chat, viewGroup, false);
        return new ViewHolder(itemView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        PersonChat data = dataList.get(position);
        viewHolder.data = data;
        globalContents.getImageLoader(data.getPerson().getImage(), viewHolder.personPicture, data.getPerson().getName());
        viewHolder.personName.setText(data.getPerson().getName());
        viewHolder.chatMessage.setText(data.getLastChat().getMessage());

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // getDate() is in seconds, so it is multiplied by 1000L into milliseconds, and the long
        // literal makes the product a long. Example: 3600 becomes 3,600,000 ms.
        calendar.setTime(new Timestamp(data.getLastChat().getDate() * 1000L));

        // The formatter uses the default time zone, and the calendar passes it only the instant.
        // So 3,600,000 ms prints 01:00 where the default zone is UTC.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        viewHolder.chatTime.setText(format.format(calendar.getTime()));

        boolean hasSentLastMessage = (user != null && user.getPersonID() == data.getLastChat().getSender().getPersonID());

        // Visibility is set in both branches because holders are reused, and a view left VISIBLE
        // by an earlier row would otherwise stay visible.
        if (hasSentLastMessage) {
            viewHolder.chatSent.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.chatSent.setVisibility(View.GONE);
        }

        // The new-message dot and count appear only when the last message is unviewed and was not
        // sent by the signed-in user.
        if (data.getLastChat().isViewed() || hasSentLastMessage) {
            viewHolder.newMessage.setVisibility(View.GONE);
            viewHolder.unreadCount.setVisibility(View.GONE);
        }
        else {
            viewHolder.newMessage.setVisibility(View.VISIBLE);
            viewHolder.unreadCount.setVisibility(View.VISIBLE);
            viewHolder.unreadCount.setText(String.valueOf(data.getLastChat().getUnreadMessages()));
        }

        if (data.getPerson().isFavorite()) {
            viewHolder.iconFavorite.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.iconFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the row's subviews once per inflated layout and records the PersonChat bound to it,
     * so click handlers can read it from data.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnClickListener<ViewHolder> onClickListener;

        public View rootView;
        public PersonChat data;

        public ImageView personPicture;
        public TextView personName;
        public TextView chatTime;
        public TextView chatMessage;
        public TextView chatSent;
        public View newMessage;
        public ImageView iconFavorite;
        public TextView unreadCount;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            this.rootView = itemView;

            rootView.setOnClickListener(this);

            this.onClickListener = onClickListener;

            this.personPicture = (ImageView) itemView.findViewById(R.id.personPicture);
            this.personName = (TextView) itemView.findViewById(R.id.name);
            this.chatTime = (TextView) itemView.findViewById(R.id.chatTime);
            this.chatMessage = (TextView) itemView.findViewById(R.id.chatMessage);
            this.chatSent = (TextView) itemView.findViewById(R.id.chatSent);
            this.newMessage = itemView.findViewById(R.id.newMessage);
            this.iconFavorite = (ImageView) itemView.findViewById(R.id.iconFavorite);
            this.unreadCount = (TextView) itemView.findViewById(R.id.unreadCount);
        }

        @Override
        public void onClick(View v) { // On item click
            // With no listener, clicks do nothing.
            if (onClickListener != null) onClickListener.onItemClick(v, this);
        }

        /**
         * Context of the inflated row, usable by listeners that hold only the holder.
         */
        public Context getContext() {
            return rootView.getContext();
        }
    }

}
