/*
 * Shows one lecture, loaded by ID from the local ORMLite database, inside either a read-only
 * LectureFragment or a LectureEditFragment, and refreshes it from the server on pull-to-refresh.
 * onCreate resolves the event, the user and the lecture. RefreshLecture sends its request from its
 * constructor and, on a 200 reply, rewrites the lecture and its speakers in the database, stores
 * the lecture in GlobalContents and rebuilds the fragment through updateFragments. The lecture ID,
 * the usersSchedule flag and the optional schedule owner survive recreation through
 * onSaveInstanceState.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.fragment.LectureEditFragment;
import com.dalmeria.inevent.fragment.LectureFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class LectureActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener
{
    protected static final String TAG = "Lecture";

    public static final String PREFS_NAME = "com.dalmeria.inevent";
    public Fragment currentFragment = null;
    public Event currentEvent = null;
	public Person currentUser = null;
    public Lecture currentLecture = null;
	private GlobalContents globalContents;
    private Dao<Lecture, Integer> lectureDao = null;
    private boolean inEditMode = false;
    /**
     * Read from the intent extras on a fresh start, or from the saved bundle on recreation. It
     * stays false when the activity opens for editing.
     */
    public boolean usersSchedule = false;
    /**
     * Owner of the schedule this lecture was opened from, looked up by userFromScheduleId. It is
     * null when no ID was passed.
     */
    public Person userFromSchedule = null;
    /**
     * The app's own SwipeRefreshLayout subclass. It receives the fragment's ScrollView once the
     * fragment reports it has loaded.
     */
    public com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;


    public Tracking tracking;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_lecture);

        layoutEmpty = findViewById(R.id.layoutEmpty);
        textEmptyText = (TextView)findViewById(R.id.textEmptyText);
        layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
        unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout)findViewById(R.id.pullToRefreshLayout);

        mPullToRefreshLayout.setOnRefreshListener(this);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);


        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        currentUser = globalContents.getAuthenticatedUser();

        // The saved bundle wins over the intent, so recreation reuses the ID written by
        // onSaveInstanceState. A missing intent extra gives -1. Any ID with no matching row makes
        // queryForId return null, which closes the activity below.
        int lectureID;
        if (savedInstanceState != null)
            lectureID = savedInstanceState.getInt("lectureID");
        else lectureID = getIntent().getIntExtra("lectureID", -1);


        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try
        {
            lectureDao = dh.getLectureDao();
            
            currentLecture = lectureDao.queryForId(lectureID);
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
            finish();
            return;
        }

        if (currentLecture == null)
        {
            finish();
            return;
        }


        // Logs a screen view keyed by event ID and activity ID, stamped with the current time in
        // milliseconds. The tracker is dispatched in onDestroy.
        tracking.track(new Tracking.Data( currentEvent.getEventID(), "screen/activity", currentLecture.getActivityID(), new Date().getTime()));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        int userFromScheduleId = -1;
        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores the previous fragment, so only the two schedule values are read back.
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Only the presence of the key matters, not its value. This path returns early, so
                // usersSchedule and userFromSchedule keep their defaults.
                if(extras.get("forEdit") != null) {
                    currentFragment = new LectureEditFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();

                    return;
                }

                usersSchedule = extras.getBoolean("usersSchedule", false);
                userFromScheduleId = extras.getInt("userFromScheduleId", -1);
            }
            // The listener hands the fragment's ScrollView to the refresh layout once the fragment
            // has built it.
            currentFragment = new LectureFragment();
            ((LectureFragment)currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
                @Override
                public void loaded(ScrollView scrollView) {
                    mPullToRefreshLayout.setScrollView(scrollView);
                }
            });
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            //If we have to restore from a bundle
            usersSchedule = savedInstanceState.getBoolean("usersSchedule", false);
            userFromScheduleId = savedInstanceState.getInt("userFromScheduleId", -1);
        }


        // A schedule owner ID that is set but not found in the database closes the activity. A
        // failed query also leaves userFromSchedule null and closes it.
        if(userFromScheduleId != -1) {
            try {
                Dao<Person, Integer> personDao = ContentHelper.getDbHelper(this).getPersonDao();
                userFromSchedule = personDao.queryForId(userFromScheduleId);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            if(userFromSchedule==null) finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("usersSchedule", usersSchedule);

        // The owner ID is written only when an owner was loaded. onCreate reads a missing key as
        // -1 and skips the lookup.
        if(userFromSchedule != null)
            outState.putInt("userFromScheduleId", userFromSchedule.getPersonID());
        // Stored under the same key that onCreate reads, so the lecture is queried again on
        // recreation.
        outState.putInt("lectureID", currentLecture.getActivityID());
    }


    /**
     * Swaps in a fresh LectureFragment so it shows the lecture RefreshLecture just saved.
     * commitAllowingStateLoss lets the swap go through even when the reply arrives after state was
     * saved. Any exception is swallowed, and the current fragment simply stays.
     */
    public void updateFragments() {
        try {
            currentFragment = new LectureFragment();
            ((LectureFragment) currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
                @Override
                public void loaded(ScrollView scrollView) {
                    mPullToRefreshLayout.setScrollView(scrollView);
                }
            });
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commitAllowingStateLoss();
        } catch(Exception e) {}
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back navigation, so the exit uses the app's slide transition.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
        if (tracking != null)
            tracking.dispatch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow behaves like the back button, including the slide transition.
            // Other items return false, so they are not consumed here.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // The constructor itself sends the request. The instance lives on as the callback target
        // for requestResults.
        new RefreshLecture();
    }

    /**
     * Delegate that issues a lecture request through its own DefAPI and handles the reply on this
     * activity.
     */
    class RefreshLecture extends Delegate
    {
        private DefAPI api = new DefAPI(this);

        public RefreshLecture() {
            // Hides any empty or no-network view before the new request, so an old error is not
            // shown during the refresh.
            unavailableContentHandler.dismiss();
            // Signed-in users send their token with the request, while guests use the call without
            // a token.
            if (currentUser != null) {
                currentLecture.get(currentUser.getTokenID(), api);
            } else {
                currentLecture.get(api);
            }
        }

        @Override
        public DefAPI getAPI() { return api; }

        @Override
        public Context getContext() { return LectureActivity.this; }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id)
        {

        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value)
        {
            // Every outcome below stops the refresh spinner, because setRefreshing(false) runs
            // after the if/else.
            if (hasInternet == true)
            {
                switch (response.code())
                {
                    case 200:
                        try
                        {

                            // The lecture is read from the first element of the data array. An
                            // empty array throws JSONException and shows the no-network view.
                            JSONArray lecture = result.getJSONArray("data");

                            Lecture thisLecture = new Lecture(lecture.getJSONObject(0));
                            // Existing speaker links are cleared before saving, so speakers
                            // missing from the reply do not stay attached. Each speaker in the
                            // reply is then saved and bound again to this lecture and to the
                            // current event.
                            thisLecture.dismissSpeakers(LectureActivity.this);
                            thisLecture.saveToBD(LectureActivity.this);

                            JSONArray speakersArray = lecture.getJSONObject(0).getJSONArray("speakers");
                            for (int j = 0; j < speakersArray.length(); j++) {
                                JSONObject speakerJson = speakersArray.getJSONObject(j);
                                Speaker speaker = new Speaker(speakerJson);
                                speaker.saveToBD(LectureActivity.this);

                                speaker.bindLecture(thisLecture, LectureActivity.this);
                                speaker.bindEvent(currentEvent, LectureActivity.this);
                            }

                            globalContents.setCurrentLecture(thisLecture);
                            updateFragments();
                        }
                        catch (JSONException e)
                        {
                            unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                            e.printStackTrace();
                        }
                        break;
                    case 404:
                        // Result code 100 tells the caller the lecture no longer exists, set
                        // before the activity closes.
                        setResult(Codes.FOR_REFRESH_OK);
                        ToastHelper.make(R.string.toastActivityNoLongerExists, LectureActivity.this);
                        finish();
                        break;
                    default:
                        unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                        break;
                }
            }
            else
            {
                // No connection at all gets the same no-network view as an unexpected status code.
                unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
            }
            mPullToRefreshLayout.setRefreshing(false);

        }
    }

}
