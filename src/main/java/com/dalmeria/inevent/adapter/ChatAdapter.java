/*
 * Shows a chat conversation in a ListView, drawing each Chat either as the signed-in user's bubble
 * or as another sender's bubble with a picture. A single message added through addToDataList goes
 * to the end. A list passed to the list overload goes in front of the existing messages, and
 * notifyDataSetChanged(int) then scrolls back near where the reader was. getView builds a short
 * age label from each message's timestamp and shows a progress bar while the message is still
 * sending.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {

    private Activity activity;
    private List<Chat> dataList;
    private ListView listView;

    private Person me;
    private GlobalContents globalContents;

    public ChatAdapter(Activity activity, ListView listView) {

        this.activity = activity;
        dataList = new ArrayList<>();
        this.listView = listView;

        globalContents = GlobalContents.getGlobalContents(activity);
        me = globalContents.getAuthenticatedUser();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }


    /**
     * idx is the count before the new rows were prepended, so getCount() - idx is how many were
     * added. The list jumps to three rows above the old first row and keeps its pixel offset.
     * Example: with 20 rows and 10 loaded, the position is max(0, 30 - 20 - 3) = 7; with 2 loaded
     * it clamps to 0, and with none added it is 0.
     */
    public void notifyDataSetChanged(int idx) {
        super.notifyDataSetChanged();

        // Pixel offset of the topmost visible row, or 0 when no row is shown.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();


        listView.setSelectionFromTop(getCount() - idx > 0 ? Math.max(0, getCount()-idx-3) : getCount()-idx, top);
    }


    public void addToDataList(Chat data) {

        dataList.add(data);
        notifyDataSetChanged();
    }

    public void addToDataList(List<Chat> data) {

        int idx = getCount();
        appendToDataList(data);
        notifyDataSetChanged(idx);
    }

    /**
     * Places the given messages before the existing ones in a new list, without notifying;
     * addToDataList(List) adds the notify and the scroll correction.
     */
    public void appendToDataList(List<Chat> data) {

        List<Chat> newDataList = new ArrayList<>();
        newDataList.addAll(data);
        newDataList.addAll(dataList);
        dataList = newDataList;
    }

    public void removeFromDataList(Chat data) {

        dataList.remove(data);
        notifyDataSetChanged();
    }

    public void setDataList(List<Chat> dataList) {

        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public List<Chat> getDataList() {
        return dataList;
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    @Override
    public Object getItem(int position) {

        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Views are looked up once per inflated row and kept in its tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {

            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_chat, null);

            viewHolder = new ViewHolder();

            viewHolder.friendLayout = convertView.findViewById(R.id.friendLayout);
            viewHolder.meLayout = convertView.findViewById(R.id.meLayout);
            viewHolder.friendPicture = (ImageView)convertView.findViewById(R.id.friendPicture);
            viewHolder.friendText = (TextView)convertView.findViewById(R.id.friendText);
            viewHolder.meText = (TextView)convertView.findViewById(R.id.meText);
            viewHolder.friendDate = (TextView)convertView.findViewById(R.id.friendDate);
            viewHolder.meDate = (TextView)convertView.findViewById(R.id.meDate);
            viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);

            convertView.setTag(viewHolder);
        }
        else {

            viewHolder = (ViewHolder)convertView.getTag();
        }

        final Chat chat = dataList.get(position);

        // Both branches are needed, since a recycled row may still show the previous message's
        // spinner.
        if (chat.isSending()) {

            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }
        else {

            viewHolder.progressBar.setVisibility(View.GONE);
        }


        String dateStr = "";

        try {

            Calendar datePost = new GregorianCalendar();
            // getDate is in seconds, hence the factor 1000 to get milliseconds.
            datePost.setTime(new Timestamp(chat.getDate() * 1000L));
            datePost.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

            long duration  = dateNow.getTimeInMillis() - datePost.getTimeInMillis();
            // diffInSeconds is the total age. Minutes and hours start as totals and are then
            // reduced to the part within the hour and within the day, so 2h05m gives 5 minutes, 2
            // hours and 0 days.
            long diffInSeconds = duration / 1000;
            long diffInMinutes = diffInSeconds / 60;
            long diffInHours = diffInSeconds / 3600;
            long diffInDays = diffInSeconds / 86400;
            diffInMinutes -= diffInHours * 60;
            diffInHours -= diffInDays * 24;

            // Rounds up at 59 minutes, so 59m shows as 1h and 23h shows as 1d. A rounded-up hour
            // carries on into the day, so 23h59m shows as 1d.
            if (diffInMinutes + 1 == 60) {
                diffInMinutes = 0;
                diffInHours++;
            }

            if (diffInHours + 1 >= 24) {
                diffInHours = 0;
                diffInDays++;
            }

            // The largest nonzero unit wins, and %02d pads to two digits, so 5 minutes shows 05m
            // and 3 days shows 03d. A positive age under a second shows 00s, while zero or a
            // future timestamp leaves the label empty.
            if(diffInDays > 0) {

                dateStr = String.format("%02dd", diffInDays);
            }
            else if(diffInHours > 0) {

                dateStr = String.format("%02dh", diffInHours);
            }
            else if(diffInMinutes > 0) {

                dateStr = String.format("%02dm", diffInMinutes);
            }
            else {

                if (duration > 0) {

                    dateStr = String.format("%02ds", diffInSeconds);
                }
                else {

                    dateStr = "";
                }
            }

        }
        catch(Exception e) {}

        // me is read once in the constructor, so messages are split by the user who was signed in
        // when the adapter was made. An empty dateStr hides the date view in either bubble.
        if(chat.getSenderID() == me.getPersonID()) {

            viewHolder.friendLayout.setVisibility(View.GONE);
            viewHolder.meLayout.setVisibility(View.VISIBLE);
            viewHolder.meText.setText(chat.getMessage());
            viewHolder.meDate.setText(dateStr);

            if (dateStr.equals("")) {

                viewHolder.meDate.setVisibility(View.GONE);
            }
            else {

                viewHolder.meDate.setVisibility(View.VISIBLE);
            }
        }
        else {

            viewHolder.friendLayout.setVisibility(View.VISIBLE);
            viewHolder.meLayout.setVisibility(View.GONE);

            // The sender's image must be non-null since equals is called on it. An empty one gets
            // the default picture, which also replaces a picture left on a recycled row.
            if(!chat.getSender().getImage().equals("")) {

                globalContents.getImageLoader(chat.getSender().getImage(), viewHolder.friendPicture);
            }
            else {

                viewHolder.friendPicture.setImageResource(R.drawable.default_picture);
            }

            viewHolder.friendText.setText(chat.getMessage());

            viewHolder.friendDate.setText(dateStr);
            if (dateStr.equals("")) {

                viewHolder.friendDate.setVisibility(View.GONE);
            }
            else {

                viewHolder.friendDate.setVisibility(View.VISIBLE);
            }

        }

        return convertView;
    }


    public class ViewHolder {

        public View friendLayout;
        public View meLayout;

        public ImageView friendPicture;
        public TextView friendText;
        public TextView meText;
        public TextView friendDate;
        public TextView meDate;

        public ProgressBar progressBar;
    }

}
