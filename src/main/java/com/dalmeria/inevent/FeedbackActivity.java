/*
 * Opens a feedback screen by passing the event, activity, feedback and meeting IDs and two flags
 * from the intent to a FeedbackFragment. onCreate requires at least one ID, a signed-in user and
 * some event, from the intent or the current one, and closes the screen otherwise. On success it
 * records a tracking entry and adds the fragment. The fragment can veto the back button, and the
 * tracker is dispatched when the activity is destroyed.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.FeedbackFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.BackPressedListener;

import java.util.Date;

public class FeedbackActivity extends ToolbarActivity {

    public static final int REQ_REGISTRATION_FEEDBACK = 16;
    public static final int RES_REGISTRATION_FEEDBACK_OK = 16;

    private int eventID;
    private int activityID;
    private int feedbackID;
    private int meetingID;
    private Tracking tracking;

    private boolean enrollment = false;
    private boolean fullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        eventID = getIntent().getIntExtra("eventID", -1);
        activityID = getIntent().getIntExtra("activityID", -1);
        feedbackID = getIntent().getIntExtra("feedbackID", -1);
        meetingID = getIntent().getIntExtra("meetingID", -1);
        enrollment = getIntent().getBooleanExtra("enrollment", false);
        // fullscreen defaults to true when the extra is missing, while enrollment defaults to
        // false.
        fullscreen = getIntent().getBooleanExtra("fullscreen", true);

        // -1 means an ID was not supplied. With none of the four, there is nothing to give
        // feedback on.
        if (eventID == -1 && activityID == -1 && feedbackID == -1 && meetingID == -1) {
            Log.d("FeedbackActivity", "no id to work with");
            finish();
        } else {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            Event event = globalContents.getCurrentEvent();
            Person user = globalContents.getAuthenticatedUser();
            // A missing user always closes the screen. An event is needed either from the intent
            // or as the current event.
            if (user == null || (event == null && eventID == -1)) {
                Log.d("FeedbackActivity", "no user or event to work with");
                finish();
            } else {
                // The tracking row's event falls back to the current event's ID, while the
                // fragment gets the IDs that the intent gave.
                int trackedEventID = eventID != -1 ? eventID : event.getEventID();
                if (eventID != -1)
                    tracking.track(new Tracking.Data(trackedEventID, "action/feedback/event", eventID, new Date().getTime()));
                else if (activityID != -1)
                    tracking.track(new Tracking.Data(trackedEventID, "action/feedback/activity", activityID, new Date().getTime()));
                else if (meetingID != -1)
                    tracking.track(new Tracking.Data(trackedEventID, "action/feedback/meeting", meetingID, new Date().getTime()));

                // Runs only on the success path, so a finished activity never inflates its layout
                // or adds the fragment.
                setupFeedback();
            }
        }
    }

    private void setupFeedback() {
        setContentView(R.layout.activity_with_fragment);
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("eventID", eventID);
        bundle.putInt("activityID", activityID);
        bundle.putInt("feedbackID", feedbackID);
        bundle.putInt("meetingID", meetingID);
        bundle.putBoolean("enrollment", enrollment);
        bundle.putBoolean("fullscreen", fullscreen);
        // All four IDs are passed on, including -1 for those not supplied, so the fragment sees
        // the same marker for a missing ID.
        fragment.setArguments(bundle);
        // The tag lets getCurrentFragment find this fragment again for back handling. After a
        // recreation the fragment manager has restored it, so it is added on first creation only.
        if (getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "FeedbackFragment").commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dispatches the tracker when the activity is destroyed, after the entry recorded in
        // onCreate.
        tracking.dispatch();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentFragment();
        if (null != currentFragment && currentFragment instanceof BackPressedListener) {
            // A listener that returns false has consumed the back press, so the activity stays
            // open. Returning true, or having no listener, falls through to the normal back
            // behavior.
            if(!((BackPressedListener)currentFragment).onBackPressed())
                return;
        }
        super.onBackPressed();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag("FeedbackFragment");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is routed through onBackPressed, so the fragment's veto also applies to the
                // toolbar up button.
                onBackPressed();
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }
        return r;
    }

}
