package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Form that creates an activity of the current event (staff): name, place, and begin and end as
 * "yyyy-MM-dd HH:mm" in UTC, the zone the schedule shows. The saved activity is stored and the
 * screen closes. With lecture set (LectureEditFragment) the same form edits that activity.
 */
public class LectureNewFragment extends Fragment {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /** The activity being edited, or null for a new one. */
    protected Lecture lecture;
    private EditText editName, editPlace, dateBegin, dateEnd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lecture_new, container, false);
        editName = (EditText) rootView.findViewById(R.id.editName);
        editPlace = (EditText) rootView.findViewById(R.id.editPlace);
        dateBegin = (EditText) rootView.findViewById(R.id.dateBegin);
        dateEnd = (EditText) rootView.findViewById(R.id.dateEnd);
        if (lecture != null && savedInstanceState == null) {
            editName.setText(lecture.getName());
            editPlace.setText(lecture.getPlaceName());
            dateBegin.setText(format().format(new Date(lecture.getDateBeginTS())));
            dateEnd.setText(format().format(new Date(lecture.getDateEndTS())));
        }
        rootView.findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return rootView;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Epoch seconds of the field's text, or null (with the error shown) when it is not a date. */
    private String seconds(EditText field) {
        try {
            return String.valueOf(format().parse(field.getText().toString().trim()).getTime() / 1000);
        } catch (ParseException e) {
            field.setError(DATE_FORMAT);
            return null;
        }
    }

    private void save() {
        String name = editName.getText().toString().trim();
        if (name.isEmpty()) {
            editName.setError(getString(R.string.requiredField));
            return;
        }
        String begin = seconds(dateBegin), end = seconds(dateEnd);
        if (begin == null || end == null)
            return;

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
        helper.addParamForGet("action", lecture == null ? "activity.create" : "activity.edit");
        helper.addParamForGet("tokenID", globalContents.getAuthenticatedUser().getTokenID());
        if (lecture == null)
            helper.addParamForGet("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID()));
        else
            helper.addParamForGet("activityID", String.valueOf(lecture.getActivityID()));
        helper.addParamForPost("name", name);
        helper.addParamForPost("placeName", editPlace.getText().toString().trim());
        helper.addParamForPost("dateBegin", begin);
        helper.addParamForPost("dateEnd", end);

        Delegate delegate = new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
                if (getActivity() == null)
                    return;
                if (hasInternet && response.code() == 200) {
                    try {
                        new Lecture(result.getJSONArray("data").getJSONObject(0)).saveToBD(getActivity());
                        ToastHelper.make(R.string.schedule_lecture_saved, getActivity());
                        getActivity().finish();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ToastHelper.make(R.string.toastSomethingWentWrong, getActivity());
            }

            @Override
            public Context getContext() {
                return getActivity();
            }
        };
        new DefAPI(delegate).newRequest(helper, DefAPI.POST, delegate);
    }
}
