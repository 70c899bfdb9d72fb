/*
 * Hosts EventbriteFragment for one event, loaded from the local database by the "eventID" intent
 * extra, and stores the "type" extra in a public field. The activity finishes when the database
 * query throws or finds no event. The fragment is added only on first creation, because after
 * recreation the fragment manager restores it, and in that case currentFragment stays null.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.fragment.EventbriteFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.sql.SQLException;

public class EventbriteActivity extends ToolbarActivity {

    protected static final String TAG = "EventbriteActivity";

    /** Module Global ID */
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    /** Current Event */
    public Event event;
    /** Type passed in the intent */
    public String type;
    /** Current Fragment */
    public Fragment currentFragment = null;
    /** StartActivityForResult requestCode */
    public static final int REQ_CODE = 402;
    public static final int REQ_PURCHASE = 405;
    /** Progress Dialog */
    public ProgressDialog dialog = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		// Defaults to -1 when the intent carries no "eventID" extra.
		int eventID = getIntent().getIntExtra("eventID", -1);

		try {
			event = (Event) ContentHelper.getDbHelper(this).getEventDao()
					.queryForId(eventID);
		} catch (SQLException e) {
			// A query failure leaves event null, so the check below also calls finish.
			finish();
		}

		if (event == null) {
			finish();
			return;
		}

    	setContentView(R.layout.activity_eventbrite);
    	// A saved state means the fragment manager is bringing the previous fragment back, so
    	// adding another would duplicate it.
    	if (savedInstanceState == null) {
            currentFragment = new EventbriteFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back. Other items return false without asking the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
            	onBackPressed();
            	return true;
        }
        return false;
    }
}
