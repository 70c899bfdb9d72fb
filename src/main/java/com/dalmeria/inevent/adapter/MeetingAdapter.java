/*
 * Renders an agenda of meetings and lectures as time-slot rows, on top of the list held by
 * MeetingBaseAdapter. Each row shows begin and end times formatted HH:mm from epoch seconds. A
 * meeting gets a title, its spot and a color scheme chosen from the guest's status in that
 * meeting. Any other item is treated as a lecture and drawn in the not-vacant colors with a fixed
 * schedule caption. guest and host are fixed at construction, and they decide which set of status
 * rules applies.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MeetingAdapter extends MeetingBaseAdapter {
    private LayoutInflater inflater;
    /**
     * The person whose meeting status is shown. It is compared to host by person ID to pick the
     * set of rules.
     */
    private Person guest;
    private Person host;
    private Activity activity;

    public class ViewHolder {
        public View layoutContent;
        public View layoutMeeting;
        public TextView dateBegin;
        public TextView dateEnd;
        public TextView title;
        public TextView description;
    }

    public MeetingAdapter(Activity a, Person p, Person h) {
        this.activity = a;
        this.inflater = activity.getLayoutInflater();

        this.guest = p;
        this.host = h;
    }

    /**
     * Resolves a color resource through the activity's resources.
     */
    private int getColor(int id) {
        return this.activity.getResources().getColor(id);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // Uses the view holder pattern: child views are inflated and looked up once, then reused
        // from the view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_meeting, null);

            viewHolder = new ViewHolder();

            viewHolder.layoutContent = view.findViewById(R.id.layoutContent);
            viewHolder.layoutMeeting = view.findViewById(R.id.layoutMeeting);
            viewHolder.dateBegin = (TextView) view.findViewById(R.id.dateBegin);
            viewHolder.dateEnd = (TextView) view.findViewById(R.id.dateEnd);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.description = (TextView) view.findViewById(R.id.description);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SortableModel item = dataList.get(i);

        // Any item that is not a Meeting is cast to Lecture, so the list must hold only these two
        // kinds.
        if(item instanceof Meeting) {
            Meeting meeting = (Meeting) item;

            Calendar dDateBegin = Calendar.getInstance();
            // Meeting times are epoch seconds. Multiplying by 1000L keeps the product in long
            // milliseconds, so 1,500,000,000 s becomes 1,500,000,000,000 ms.
            dDateBegin.setTimeInMillis(meeting.getDateBegin() * 1000L);

            Calendar dDateEnd = Calendar.getInstance();
            dDateEnd.setTimeInMillis(meeting.getDateEnd() * 1000L);

            // The begin and end times share one formatter that UTCDate.format builds for the HH:mm
            // pattern.
            SimpleDateFormat sdf = UTCDate.format("HH:mm");
            viewHolder.dateBegin.setText(sdf.format(dDateBegin.getTime()));
            viewHolder.dateEnd.setText(sdf.format(dDateEnd.getTime()));

            // Status 1 is shown as confirmed and 0 as pending. Any other value falls through to
            // the last branches below.
            int status = meeting.getStatus(guest);

            // When the guest is the host, any status other than 1 or 0 is shown as vacant, without
            // checking isMaySubscribe.
            if(guest.getPersonID() == this.host.getPersonID()) {
                if(status == 1) {
                    viewHolder.title.setText(R.string.text_meeting_confirmed);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundConfirmed));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextConfirmed));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextConfirmed));
                }
                else if(status == 0) {
                    viewHolder.title.setText(R.string.text_meeting_pending);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundWaiting));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextWaiting));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextWaiting));
                }
                else {
                    viewHolder.title.setText(R.string.text_meeting_vacant);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundVacant));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextVacant));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextVacant));
                }
            }
            else {
                if(status == 1) {
                    viewHolder.title.setText(R.string.text_meeting_confirmed);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundConfirmed));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextConfirmed));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextConfirmed));
                }
                else if(status == 0) {
                    viewHolder.title.setText(R.string.text_meeting_pending);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundWaiting));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextWaiting));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextWaiting));
                }
                else if(!meeting.isMaySubscribe()) {
                    viewHolder.title.setText(R.string.text_meeting_occupied);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundNotVacant));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextNotVacant));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextNotVacant));
                }
                else {
                    viewHolder.title.setText(R.string.text_meeting_vacant);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundVacant));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextVacant));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextVacant));
                }
            }
        }
        else {
            // Lecture dates arrive as strings of epoch seconds. Long.parseLong throws
            // NumberFormatException unless the string is a plain integer: "1500000000" parses, but
            // "" does not.
            Lecture lecture = (Lecture) item;

            viewHolder.title.setText(lecture.getName());

            Calendar dDateBegin = Calendar.getInstance();
            dDateBegin.setTimeInMillis(Long.parseLong(lecture.getDateBegin()) * 1000L);

            Calendar dDateEnd = Calendar.getInstance();
            dDateEnd.setTimeInMillis(Long.parseLong(lecture.getDateEnd()) * 1000L);

            SimpleDateFormat sdf = UTCDate.format("HH:mm");
            viewHolder.dateBegin.setText(sdf.format(dDateBegin.getTime()));
            viewHolder.dateEnd.setText(sdf.format(dDateEnd.getTime()));

            // Lectures always get the not-vacant colors and a fixed schedule caption in place of a
            // spot.
            viewHolder.description.setText(R.string.text_meeting_schedule);

            viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundNotVacant));
            viewHolder.title.setTextColor(getColor(R.color.meetingTextNotVacant));
            viewHolder.description.setTextColor(getColor(R.color.meetingTextNotVacant));
        }

        return view;
    }
}
