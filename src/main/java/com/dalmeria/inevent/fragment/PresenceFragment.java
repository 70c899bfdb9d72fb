package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PresenceAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Attendance list of the current lecture for staff: the stored people who are enrolled in it, by
 * name, each with a toggle that marks them present or absent (PresenceAdapter).
 */
public class PresenceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_presence, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Lecture lecture = GlobalContents.getGlobalContents(getActivity()).getCurrentLecture();
        ArrayList<HashMap<String, String>> people = new ArrayList<>();

        try {
            for (Person person : ContentHelper.getDbHelper(getActivity()).getPersonDao()
                    .queryBuilder().orderBy("name", true).query()) {
                // A person who is not enrolled gets an enrollment without an id.
                if (!lecture.getEnrollmentForPerson(person.getPersonID()).getEnrollmentID().isEmpty()) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("id", String.valueOf(person.getPersonID()));
                    people.add(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ((ListView) view.findViewById(R.id.listView)).setAdapter(new PresenceAdapter(getActivity(), people));
    }
}
