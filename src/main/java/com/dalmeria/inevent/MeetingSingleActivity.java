/*
 * Shows one meeting (extra "meetingID") in a MeetingFragment: the person met, the time, the place
 * and the guests, whom the signed-in user or staff can check in. The fragment reads the public
 * fields globalContents, user and meeting, so they are set before it is added. The meeting comes
 * from the local database, or else from the server (meeting.get), and is then stored; a meeting
 * that cannot be loaded closes the screen. Anyone not signed in goes to SignInActivity.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.MeetingFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MeetingSingleActivity extends ToolbarActivity {

    public GlobalContents globalContents;
    public Person user;
    public Meeting meeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        if (user == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int meetingID = getIntent().getIntExtra("meetingID", -1);
        try {
            meeting = ContentHelper.getDbHelper(this).getMeetingDao().queryForId(meetingID);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (meeting != null) {
            // The fragment manager restores the fragment after recreation.
            if (savedInstanceState == null)
                showMeeting();
        } else {
            Meeting.get(user.getTokenID(), meetingID, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean isOnline, Response<String> response, JSONObject result, String value) {
                    try {
                        if (isOnline && response.code() == 200) {
                            meeting = new Meeting(result.getJSONArray("data").getJSONObject(0), MeetingSingleActivity.this);
                            meeting.saveToBD(MeetingSingleActivity.this);
                            showMeeting();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToastHelper.make(R.string.toastNetworkError, MeetingSingleActivity.this);
                    finish();
                }

                @Override
                public Context getContext() {
                    return MeetingSingleActivity.this;
                }
            }));
        }
    }

    private void showMeeting() {
        currentFragment = new MeetingFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
