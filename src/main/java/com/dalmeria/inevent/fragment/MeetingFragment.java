/*
 * Shows one meeting: a title with the other person's name, the start and end times underlined, the
 * place, and a list of guests. onCreate reads the user, the meeting and globalContents from the
 * host MeetingSingleActivity, so the fragment relies on that host having the meeting set. draw
 * fills the views once the layout is inflated.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MeetingPeopleAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingFragment extends Fragment {

    private GlobalContents      globalContents;
    private MeetingSingleActivity mainActivity;
    private Person              user;
    private Meeting             meeting;

    public MeetingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MeetingSingleActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MeetingSingleActivity) getActivity();
        globalContents = mainActivity.globalContents;
        user = mainActivity.user;
        meeting = mainActivity.meeting;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        draw(view);
    }

    private void draw(View view) {
        TextView meetingName = (TextView) view.findViewById(R.id.meetingName);
        TextView meetingDuration = (TextView) view.findViewById(R.id.meetingDuration);
        TextView meetingPlace = (TextView) view.findViewById(R.id.meetingPlace);
        ListView listPeople = (ListView) view.findViewById(R.id.listPeople);

        meetingName.setText(getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());

        Calendar startDate = Calendar.getInstance();
        // Begin and end times are stored in seconds and multiplied by 1000 for Calendar, so 3600
        // becomes 3600000 ms.
        startDate.setTimeInMillis(meeting.getDateBegin() * 1000L);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(meeting.getDateEnd() * 1000L);

        SimpleDateFormat formatter = UTCDate.format("HH:mm");
        // Both times are formatted as "HH:mm" and joined as "09:00 ~ 10:00". The span then
        // underlines the whole string.
        SpannableString content = new SpannableString(formatter.format(startDate.getTime()) + " ~ " + formatter.format(endDate.getTime()));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        meetingDuration.setText(content);
        meetingPlace.setText(meeting.getSpot());

        MeetingPeopleAdapter adapter = new MeetingPeopleAdapter(mainActivity, meeting);
        JSONArray guests = meeting.getGuests();
        List<MeetingPeopleAdapter.Data> peopleList = new ArrayList<MeetingPeopleAdapter.Data>();
        // Each guest must have personID, personName, personImage and checkIn. A guest missing any
        // of them is skipped and the rest are still listed. checkIn equal to 1 marks the guest as
        // checked in.
        for (int i = 0; i < guests.length(); i++) {
            try {
                JSONObject guest = guests.getJSONObject(i);
                MeetingPeopleAdapter.Data data = new MeetingPeopleAdapter.Data();
                data.personID = guest.getInt("personID");
                data.personName = guest.getString("personName");
                data.personImage = guest.getString("personImage");
                data.checkIn = guest.getInt("checkIn") == 1;
                peopleList.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.setDataList(peopleList);
        listPeople.setAdapter(adapter);
    }
}
