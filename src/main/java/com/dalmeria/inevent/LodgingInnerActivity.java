/*
 * Hosts LodgingInnerFragment for a lodging the user is enrolled in or invited to, with a back
 * arrow in the toolbar and a screen-view tracking call. The fragment is added only on the first
 * creation; after a recreation the fragment manager restores it and currentFragment stays null.
 * This class does not itself read the lodgingID or reload extras that LodgingActivity puts in its
 * intent.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.LodgingInnerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class LodgingInnerActivity extends ToolbarActivity {
    protected static final String TAG = "LodgingInnerActivity";
    public final static String PREFS_NAME = "com.dalmeria.inevent";

    public GlobalContents globalContents;
    public Tracking tracking;
    public Person currentPerson;
    public Event currentEvent;
    public Fragment currentFragment = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(currentPerson != null) {
            Tracking.Data data = new Tracking.Data(currentEvent.getEventID(), "screen/lodging", currentPerson.getPersonID(), new Date().getTime());
            tracking.track(data);
        }

        if (savedInstanceState == null) {
            currentFragment = new LodgingInnerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, currentFragment)
                    .commit();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // Leaves with the same slide transition that LodgingActivity uses.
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
            // The toolbar's up arrow behaves the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
