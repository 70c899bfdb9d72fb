/*
 * Picks one person: lists the stored people of the current event (PeopleAdapter rows of name,
 * headline or e-mail, and picture). Tapping a row makes that person GlobalContents' current
 * person and leaves through the host's back handling, which PeopleSelectorActivity answers with
 * RESULT_OK.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PeopleSingleFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_people_single, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Event event = globalContents.getCurrentEvent();
        List<Person> people = new ArrayList<>();
        try {
            event.populatePeople(ContentHelper.getDbHelper(getActivity()), true);
            people = event.getPeople();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        for (Person person : people) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", person.getName());
            row.put("headline", person.getHeadline() == null ? "" : person.getHeadline());
            row.put("email", person.getEmail());
            row.put("id", String.valueOf(person.getPersonID()));
            row.put("imageUri", person.getImage());
            data.add(row);
        }

        final List<Person> list = people;
        ListView listPeople = (ListView) view.findViewById(R.id.listPeople);
        listPeople.setAdapter(new PeopleAdapter(getActivity(), data));
        listPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                globalContents.setCurrentPerson(list.get(position));
                getActivity().onBackPressed();
            }
        });
    }
}
