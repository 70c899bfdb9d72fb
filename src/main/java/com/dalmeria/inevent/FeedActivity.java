/*
 * Hosts FeedFragment for the current event held by GlobalContents, reusing a layout that has tabs
 * and two floating buttons. The second button is hidden. A screen-view record is tracked only when
 * currentPerson is non-null, and the shared Tracking instance is dispatched when the activity is
 * destroyed. The fragment is added only on first creation, so recreation does not stack a second
 * copy.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

import mbanje.kurt.fabbutton.FabButton;

public class FeedActivity extends ToolbarActivity {

    protected static final String TAG = "FeedActivity";

    /** Module Global ID */
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    /** Current Fragment */
    public Fragment currentFragment = null;
    /** Global Contents */
    public GlobalContents globalContents;
    /** Current Event */
    public Event currentEvent;
    /** Current user */
    public Person currentPerson;
    /** Tracking helper */
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because the screen-view record below and the dispatch in
        // onDestroy both use it.
        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_with_fragment_and_tabs);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();
        fab = (FloatingActionButton) findViewById(R.id.fab);
        FabButton fab2 = (FabButton) findViewById(R.id.fab2);
        // This layout contains two floating buttons, and only the first one is used on this
        // screen.
        fab2.setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The company feed has no event, and the record is keyed by event ID, as in FeedFragment.
        if (currentPerson != null && currentEvent != null) {
            // Records the event ID, the "screen/feed" key, the person ID and the current time in
            // epoch milliseconds.
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/feed", currentPerson.getPersonID(), new Date().getTime()));
        }

        // After recreation the fragment manager restores the fragment, so it is added only when
        // there is no saved state.
        if (savedInstanceState == null) {
            currentFragment = new FeedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after the superclass teardown, so whatever tracking data was collected during
        // this screen's life is dispatched once per instance.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // Leaves first and then applies the shared slide transition from GlobalContents.
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back. Every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
            	onBackPressed();
            	return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
