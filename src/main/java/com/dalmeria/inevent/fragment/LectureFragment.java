package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import java.sql.SQLException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Detail of the lecture of the host LectureActivity, read again from the database so that a
 * refresh shows what was just saved: name, time (UTC, as on the schedule), place, tags and
 * speakers, the button that puts it on or takes it off the user's schedule, and the buttons to its
 * questions, quiz, comments, materials and feedback (as the company enables them), and for staff
 * to its attendance and its edit form. The lecture becomes the current lecture, which those
 * screens read.
 */
public class LectureFragment extends Fragment {

    public interface LoadedScrollViewListener {
        void loaded(ScrollView scrollView);
    }

    private LoadedScrollViewListener loadedScrollViewListener;
    private Lecture lecture;
    private Person user;
    private Button buttonAction;

    public void setLoadedScrollViewListener(LoadedScrollViewListener loadedScrollViewListener) {
        this.loadedScrollViewListener = loadedScrollViewListener;
    }

    /** Runs from onCreateView: a restored fragment is created before its host has its lecture. */
    private void loadLecture() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
        user = globalContents.getAuthenticatedUser();
        lecture = ((LectureActivity) getActivity()).currentLecture;
        try {
            Lecture stored = dh.getLectureDao().queryForId(lecture.getActivityID());
            if (stored != null)
                lecture = stored;
            lecture.populateSpeakers(dh);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        globalContents.setCurrentLecture(lecture);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        loadLecture();
        View rootView = inflater.inflate(R.layout.fragment_lecture, container, false);
        Context context = getActivity();
        CompanyTool companyTool = GlobalContents.getCompanyTool(context);

        ((TextView) rootView.findViewById(R.id.lectureTitle)).setText(lecture.getName());
        DateTime dateBegin = new DateTime(lecture.getDateBeginTS(), DateTimeZone.UTC);
        DateTime dateEnd = new DateTime(lecture.getDateEndTS(), DateTimeZone.UTC);
        ((TextView) rootView.findViewById(R.id.date)).setText(DateTimeFormat.fullDate().print(dateBegin) + ", "
                + DateTimeFormat.shortTime().print(dateBegin) + " - " + DateTimeFormat.shortTime().print(dateEnd));
        TextView placeText = (TextView) rootView.findViewById(R.id.placeText);
        placeText.setText(lecture.getPlaceName());
        placeText.setVisibility(lecture.getPlaceID() != 0 ? View.VISIBLE : View.GONE);

        RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
        for (Tag tag : lecture.getTags())
            layoutTags.addView(TagView.createTag(context, tag));

        ViewGroup layoutSpeakers = (ViewGroup) rootView.findViewById(R.id.layoutSpeakers);
        if (lecture.getSpeakers() != null) {
            for (Speaker speaker : lecture.getSpeakers()) {
                View row = inflater.inflate(R.layout.adapter_speaker, layoutSpeakers, false);
                ((TextView) row.findViewById(R.id.speakerName)).setText(speaker.getName());
                ((TextView) row.findViewById(R.id.speakerHeadline)).setText(speaker.getHeadline());
                GlobalContents.getGlobalContents(context).getImageLoader(speaker.getImage(), (ImageView) row.findViewById(R.id.speakerPicture), speaker.getName());
                row.setTag(new Intent(context, SpeakerActivity.class).putExtra("speakerID", speaker.getSpeakerID()));
                row.setOnClickListener(openOnClick);
                layoutSpeakers.addView(row);
            }
        }

        buttonAction = (Button) rootView.findViewById(R.id.buttonAction);
        if (user == null || companyTool.isBlockSchedule()) {
            buttonAction.setVisibility(View.GONE);
        } else {
            showApproved();
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ToggleSchedule();
                }
            });
        }

        boolean staff = user != null && user.isStaff(context);
        ViewGroup controls = (ViewGroup) rootView.findViewById(R.id.layoutControls);
        addButton(controls, companyTool.isQuestion(), R.string.Questions, new Intent(context, QuestionerActivity.class));
        addButton(controls, companyTool.isQuiz(), R.string.Quizzes, new Intent(context, QuizActivity.class));
        addButton(controls, companyTool.isComment(), R.string.LectureForum, new Intent(context, LectureCommentsActivity.class));
        addButton(controls, companyTool.isMaterial(), R.string.Materials,
                new Intent(context, MaterialsActivity.class).putExtra("lectureID", lecture.getActivityID()));
        addButton(controls, companyTool.isFeedback(), R.string.buttonSendFeedback,
                new Intent(context, FeedbackActivity.class).putExtra("activityID", lecture.getActivityID()));
        addButton(controls, staff && companyTool.isPresence(), R.string.schedule_lecture_presence, new Intent(context, PresenceActivity.class));
        addButton(controls, staff, R.string.schedule_lecture_edit,
                new Intent(context, LectureActivity.class).putExtra("lectureID", lecture.getActivityID()).putExtra("forEdit", true));

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        if (loadedScrollViewListener != null)
            loadedScrollViewListener.loaded(scrollView);
        return rootView;
    }

    /** Starts the Intent held in the clicked view's tag. */
    private final View.OnClickListener openOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity((Intent) v.getTag());
            GlobalContents.slideTransitionBegin(getActivity());
        }
    };

    private void addButton(ViewGroup controls, boolean shown, int text, Intent intent) {
        if (shown) {
            Button button = new Button(getActivity());
            button.setText(text);
            button.setTag(intent);
            button.setOnClickListener(openOnClick);
            controls.addView(button);
        }
    }

    private void showApproved() {
        buttonAction.setText("1".equals(lecture.getApproved()) ? R.string.action_pinned : R.string.action_pin);
    }

    /**
     * Puts the lecture on the user's schedule or takes it off, as the schedule's pin button does;
     * on success the stored flag follows.
     */
    class ToggleSchedule extends Delegate {

        ToggleSchedule() {
            buttonAction.setEnabled(false);
            if ("1".equals(lecture.getApproved()))
                lecture.dismiss(user.getTokenID(), new DefAPI(this));
            else
                lecture.bind(user.getTokenID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (!isAdded())
                return;
            buttonAction.setEnabled(true);
            if (hasInternet && response.code() == 200) {
                lecture.setApproved("1".equals(lecture.getApproved()) ? "0" : "1");
                lecture.saveToBD(getActivity());
                showApproved();
            } else if (hasInternet && response.code() == 406) {
                SnackbarHelper.error(buttonAction, response.message());
            } else {
                SnackbarHelper.make(buttonAction, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return getActivity();
        }
    }
}
