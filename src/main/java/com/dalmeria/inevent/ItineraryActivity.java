/*
 * Screen that hosts ItineraryFragment under a toolbar with an up arrow. It reads the current event
 * from GlobalContents, may queue a screen-view tracking record, and dispatches queued tracking
 * data when it is destroyed. Back and up both finish the screen with a slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class ItineraryActivity extends ToolbarActivity {

	public static final String PREFS_NAME = "com.dalmeria.inevent";

	protected static final String TAG = "FeedActivity";

	public GlobalContents globalContents;

	public Person currentPerson;

	public Event currentEvent;

	public Tracking tracking;

	public Fragment currentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracking is obtained first so that onDestroy can always dispatch it.
		tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_with_fragment);

		this.globalContents = GlobalContents.getGlobalContents(this);
		this.currentEvent = this.globalContents.getCurrentEvent();

		//
		// Set the back button on the toolbar
		//

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A screen-view record is queued only when currentPerson is non-null.
		if (currentPerson != null) {
			this.tracking.track(new Tracking.Data(this.currentEvent.getEventID(),"screen/itinerary",currentPerson.getPersonID(),new Date().getTime()));
		}

		// On recreation the fragment manager restores the existing fragment, so adding another
		// would stack a duplicate; in that case currentFragment stays null.
		if (savedInstanceState == null) {
			this.currentFragment = new ItineraryFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, this.currentFragment).commit();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the queued tracking records when the screen is destroyed.
		tracking.dispatch();
	}

	public void onBackPressed() {
		super.onBackPressed();
		// The slide exit transition is applied after the activity starts finishing.
		GlobalContents.slideTransitionFinish(ItineraryActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The toolbar up arrow behaves exactly like the back button, transition included.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
