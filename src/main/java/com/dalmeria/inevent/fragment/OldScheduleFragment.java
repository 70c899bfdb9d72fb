package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The schedule of another person (the host PersonScheduleActivity's userFromSchedule): the
 * activities of the current event that this person joined. They are asked from the server and not
 * stored, because the stored lectures carry the signed-in user's own "approved" flag. A row opens
 * the lecture with the schedule's owner.
 */
public class OldScheduleFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener {

    private PersonScheduleActivity mainActivity;
    private RecyclerRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View layoutNoContent;
    private ScheduleAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager_year_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity = (PersonScheduleActivity) getActivity();

        swipeRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        ((ImageView) view.findViewById(R.id.imagePlaceholder)).setImageResource(R.drawable.ic_empty_state_agenda);
        ((TextView) view.findViewById(R.id.textTitle)).setText(R.string.text_no_content_year_schedule_title);
        ((TextView) view.findViewById(R.id.textMessage)).setText(R.string.text_no_content_year_schedule_message);

        // The personal mode hides the pin button: the rows are not the user's to change.
        adapter = new ScheduleAdapter(mainActivity);
        adapter.setOnClickListener(new ScheduleAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, ScheduleAdapter.ViewHolder holder, int position) {
                openLecture((Lecture) holder.object);
            }

            @Override
            public void onLeftButtonClick(View view, ScheduleAdapter.ViewHolder holder, int position) {
            }

            @Override
            public void onRightButtonClick(View view, ScheduleAdapter.ViewHolder holder, int position) {
                openLecture((Lecture) holder.object);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void openLecture(Lecture lecture) {
        Intent intent = new Intent(mainActivity, LectureActivity.class);
        intent.putExtra("lectureID", lecture.getActivityID());
        intent.putExtra("usersSchedule", true);
        intent.putExtra("userFromScheduleId", mainActivity.userFromSchedule.getPersonID());
        startActivity(intent);
        GlobalContents.slideTransitionBegin(mainActivity);
    }

    @Override
    public void onRefresh() {
        new LoadSchedule();
    }

    /** Asks for the activities of the event that the schedule's owner joined. */
    class LoadSchedule extends Delegate {

        LoadSchedule() {
            HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
            helper.addParamForGet("action", "activity.find");
            helper.addParamForGet("tokenID", mainActivity.user.getTokenID());
            helper.addParamForGet("eventID", String.valueOf(mainActivity.event.getEventID()));
            helper.addParamForGet("personID", String.valueOf(mainActivity.userFromSchedule.getPersonID()));
            new DefAPI(this).newRequest(helper, DefAPI.GET, this);
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (!isAdded())
                return;
            swipeRefreshLayout.setRefreshing(false);
            if (!hasInternet || response.code() != 200) {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            List<SortableModel> lectures = new ArrayList<>();
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    Lecture lecture = new Lecture(data.getJSONObject(i));
                    lecture.populateSpeakers(ContentHelper.getDbHelper(mainActivity));
                    lectures.add(lecture);
                }
            } catch (JSONException | SQLException e) {
                e.printStackTrace();
            }
            Collections.sort(lectures);
            adapter.setDataList(lectures);
            layoutNoContent.setVisibility(lectures.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(lectures.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }
}
