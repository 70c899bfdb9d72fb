/*
 * Hosts a QuestionerFragment for the signed-in user's current event, and redirects to
 * SignInActivity when nobody is signed in. On first launch it records a "screen/question" tracking
 * entry made from the event ID, the current lecture's activity ID and the current time in epoch
 * milliseconds. It then adds the fragment, and tracking is dispatched when the activity is
 * destroyed.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.QuestionerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class QuestionerActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    public Event currentEvent = null;

    public static final String PREFS_NAME = "com.dalmeria.inevent";

    protected static final String TAG = "Questionarie";
    private GlobalContents globalContents;
    private Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the sign-in check, so onDestroy can call dispatch on every path,
        // including the redirect.
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);

        if (globalContents.getAuthenticatedUser() == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            currentEvent = globalContents.getCurrentEvent();
            Lecture currentLecture = globalContents.getCurrentLecture();

            if (savedInstanceState == null) {
                // The entry is recorded only on first creation, so a rotation does not count the
                // screen twice. It also needs a current lecture, because the lecture's activity ID
                // is part of the entry.
                if(currentLecture!=null && currentEvent!=null)
                    tracking.track(new Tracking.Data(currentEvent.getEventID(),"screen/question", currentLecture.getActivityID(), new Date().getTime()));

                currentFragment = new QuestionerFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, currentFragment).commit();
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Runs on every destroy, after the tracking instance that onCreate always assigns.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        // Menu items other than Up fall through to false instead of to the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
