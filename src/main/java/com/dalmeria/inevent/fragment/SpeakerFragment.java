package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.GeneralLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.SpeakerLecture;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.SpeakerService;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One speaker (argument speakerID): picture, name, headline and the stored lectures of the current
 * event linked to the speaker, each opening LectureActivity. The stored speaker is shown at once
 * and replaced by the server's copy (SpeakerService, speaker.get) when it arrives.
 */
public class SpeakerFragment extends Fragment {

    private Speaker speaker;
    private View rootView;
    private GeneralLecturesAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            speaker = ContentHelper.getDbHelper(getActivity()).getSpeakerDao().queryForId(getArguments().getInt("speakerID", -1));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (speaker == null)
            getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_speaker, container, false);
        ListView listActivities = (ListView) rootView.findViewById(R.id.listActivities);
        adapter = new GeneralLecturesAdapter(getActivity());
        listActivities.setAdapter(adapter);
        listActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Lecture lecture = adapter.getItem(position);
                GlobalContents.getGlobalContents(getActivity()).setCurrentLecture(lecture);
                Intent intent = new Intent(getActivity(), LectureActivity.class);
                intent.putExtra("lectureID", lecture.getActivityID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });
        if (speaker != null)
            show();
        return rootView;
    }

    private void show() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        getActivity().setTitle(speaker.getName());
        ((TextView) rootView.findViewById(R.id.speakerName)).setText(speaker.getName());
        ((TextView) rootView.findViewById(R.id.speakerHeadline)).setText(speaker.getHeadline());
        globalContents.getImageLoader(speaker.getImage(), (ImageView) rootView.findViewById(R.id.speakerPicture), speaker.getName());
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            QueryBuilder<SpeakerLecture, Integer> links = dh.getSpeakerLectureDao().queryBuilder();
            links.where().eq(SpeakerLecture.SPEAKER_ID_FIELD_NAME, speaker.getSpeakerID());
            QueryBuilder<Lecture, Integer> lectures = dh.getLectureDao().queryBuilder();
            lectures.orderBy("dateBegin", true).where().eq("eventID", globalContents.getCurrentEvent().getEventID());
            adapter.updateDataSet(lectures.join(links).distinct().query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        if (speaker != null) {
            EventBus.getDefault().post(new SpeakerService.LoadSpeakerEvent(
                    GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser().getTokenID(), speaker));
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeaker(SpeakerService.SpeakerEvent ev) {
        Speaker loaded = ev.response.body();
        if (speaker != null && ev.response.code() == 200 && loaded != null && loaded.getSpeakerID() == speaker.getSpeakerID()) {
            loaded.saveToBD(getActivity());
            speaker = loaded;
            show();
        }
    }
}
