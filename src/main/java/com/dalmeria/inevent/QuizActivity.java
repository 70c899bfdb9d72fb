/*
 * Shows a quiz in a QuizFragment for the signed-in user, and redirects to SignInActivity
 * otherwise. An optional "quizID" intent extra is passed on to the fragment as an argument of the
 * same name; without it the fragment gets no arguments. On first launch a "screen/quiz" tracking
 * entry is recorded when both an event and a lecture are current, and tracking is dispatched in
 * onDestroy.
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
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuizActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    public Event currentEvent = null;

    public static final String PREFS_NAME = "com.dalmeria.inevent";

    protected static final String TAG = "Quiz";

    public List<Quiz> quizFlow = new ArrayList<>();
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);

        // -1 marks a missing extra; it is read before the sign-in check but used only on first
        // creation.
        int quizID = getIntent().getIntExtra("quizID", -1);

        if (globalContents.getAuthenticatedUser() == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {

            currentEvent = globalContents.getCurrentEvent();
            Lecture currentLecture = globalContents.getCurrentLecture();

            // Up is enabled only when an action bar exists.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (savedInstanceState == null) {
                // Both must be present, because the entry combines the event ID with the lecture's
                // activity ID.
                if(currentLecture!=null && currentEvent!=null)
                    tracking.track(new Tracking.Data(currentEvent.getEventID(),"screen/quiz", currentLecture.getActivityID(), new Date().getTime()));


                currentFragment = new QuizFragment();

                // Arguments are attached only for a real ID: quizID 12 reaches the fragment as key
                // "quizID" = 12, while -1 leaves the fragment with no arguments bundle.
                if (quizID != -1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("quizID", quizID);
                    currentFragment.setArguments(bundle);
                }

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, currentFragment).commit();
            }
        }

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // tracking is assigned before the sign-in check, so it is never null here.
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
        // Menu items other than Up are reported as unhandled, without the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
