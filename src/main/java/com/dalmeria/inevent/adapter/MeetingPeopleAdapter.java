/*
 * Lists the people of one meeting with their check-in state and lets the current user check in.
 * Staff can check in anyone listed; everyone else can check in only themselves. Rows come from the
 * Data objects passed to setDataList. Tapping the check-in label opens a confirmation dialog, and
 * confirming sends a request through the meeting. On HTTP 200, the request's delegate marks the
 * row checked in, writes checkIn into the matching guest of the meeting's JSON, saves the meeting
 * and redraws the list. Any other outcome shows a snackbar.
 */
package com.dalmeria.inevent.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MeetingPeopleAdapter extends BaseAdapter {
    private ToolbarActivity activity;
    private GlobalContents globalContents;
    private Person user;
    private List<Data> dataList;
    private Meeting meeting;

    public MeetingPeopleAdapter(ToolbarActivity  a, Meeting m) {
        activity = a;
        meeting = m;
        dataList = new ArrayList<>();

        globalContents = GlobalContents.getGlobalContents(activity);
        // The authenticated user is read once. Their ID and staff flag decide, on every row,
        // whether check-in is offered.
        user = globalContents.getAuthenticatedUser();
    }

    public void setDataList(List<Data> data) {
        this.dataList = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row IDs are person IDs.
        return dataList.get(i).personID;
    }

    @Override
    public View getView(final int i, View v, ViewGroup parent) {
        // Recycled rows are reused as they are, but their child views are looked up again on every
        // bind because no holder is kept.
        if (v == null)
            v = activity.getLayoutInflater().inflate(R.layout.adapter_meeting_people, parent, false);

        TextView name = (TextView) v.findViewById(R.id.name);
        TextView iconStatus = (TextView) v.findViewById(R.id.iconStatus);
        final ImageView personPicture = (ImageView) v.findViewById(R.id.personPicture);
        TextView checkin = (TextView) v.findViewById(R.id.personCheckIn);

        final Data data = dataList.get(i);

        name.setText(data.personName);

        // Hide the check-in option when the row is not the current user's own
        // and the current user is not a staff member

        if(data.personID != user.getPersonID() && !user.isStaff(activity)) {
            checkin.setVisibility(View.GONE);
        }
        else {
            // Only show the check-in option when the person isn't checked in
            if(!data.checkIn) {
                checkin.setVisibility(View.VISIBLE);
                // The touch listener is replaced on each bind, so it always refers to this row's
                // position.
                checkin.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // It acts only when the finger lifts. Returning false leaves the touch
                        // event to the view's normal handling.
                        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            checkIn(i);
                        }

                        return false;
                    }
                });
            }
            else {
                checkin.setVisibility(View.GONE);
            }
        }

        // The status icon is a check on green when the person is checked in, and a close mark on
        // red otherwise.
        if(data.checkIn) {
            iconStatus.setText(R.string.md_check);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_green);
        }
        else {
            iconStatus.setText(R.string.md_close);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_red);
        }

        // Picture loading is handed to GlobalContents with the image reference, the target view
        // and the person's name.
        globalContents.getImageLoader(data.personImage, personPicture, data.personName);

        return v;
    }

    // Ask for confirmation, then send the check-in request and show the outcome
    private void checkIn(int i) {
        // The row's Data is captured before the dialog opens, so the callback updates this object
        // even if the list is replaced in the meantime.
        final Data data = dataList.get(i);

        new AlertDialog.Builder(activity)
        .setTitle(R.string.text_check_in)
        .setMessage(String.format(activity.getString(R.string.text_check_in_confirm), data.personName))
        .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Delegate delegate = new Delegate() {
                    @Override
                    public void requestResults(boolean hasInternet, Response<String> result, JSONObject modifiedPerson, String originPerson) {
                        if(hasInternet) {
                            // Only code 200 counts as success. Code 403 shows the
                            // can't-check-in-now error, and any other code, or no connection,
                            // shows a generic network error.
                            if(result.code() == 200) {
                                data.checkIn = true;

                                // The guest array is searched for the entry with this person ID,
                                // and that entry's checkIn is set to the string "1". The search
                                // stops at the first match; an entry that fails to parse is logged
                                // and skipped.
                                JSONArray guests = meeting.getGuests();

                                // Has to update the meeting with the new info
                                for(int j = 0; j < guests.length(); j++) {
                                    try {
                                        if(guests.getJSONObject(j).getInt("personID") == data.personID) {
                                            guests.getJSONObject(j).put("checkIn", "1");
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The guests are set back on the meeting before it is saved, so
                                // the saved meeting carries the new check-in flag.
                                meeting.setGuests(guests);
                                meeting.saveToBD(activity);

                                SnackbarHelper.success(activity.coordinatorLayout, R.string.snackbar_text_youve_just_checked_in);
                            }
                            else if(result.code() == 403) {
                                SnackbarHelper.error(activity.coordinatorLayout, R.string.snackbar_text_you_cant_checkin_now);
                            }
                            else {
                                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        }
                        else {
                            SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }

                        // The list is redrawn after every outcome. On success, this hides the
                        // row's check-in label and turns its icon green.
                        notifyDataSetChanged();
                    }

                    @Override
                    public Context getContext() {
                        return null;
                    }
                };

                // Staff members check in the selected person
                if(user.isStaff(activity)) {
                    meeting.checkIn(user.getTokenID(), data.personID, new DefAPI(delegate));
                }
                else {
                    // Regular attendees check in themselves
                    meeting.checkIn(user.getTokenID(), new DefAPI(delegate));
                }
            }
        })
        .setNegativeButton(R.string.buttonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing
            }
        }).create().show();
    }

    /**
     * One row: person ID, display name, image reference, and whether the person has checked in. A
     * successful check-in sets checkIn to true.
     */
    public static class Data {
        public int personID;
        public String personName;
        public String personImage;
        public boolean checkIn;
    }
}
