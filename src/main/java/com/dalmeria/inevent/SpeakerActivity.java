/*
 * Shows a single speaker. The speaker ID comes from saved state or the speakerID extra, with -1 as
 * the default. On a fresh start it is passed to a new SpeakerFragment as an argument. A user who
 * is not signed in is sent to SignInActivity and this screen closes. Otherwise a screen view is
 * tracked with the speaker ID, and tracking is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SpeakerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class SpeakerActivity extends ToolbarActivity
{
	protected static final String       TAG         = "SpeakerActivity";
	public static final String          PREFS_NAME  = "com.dalmeria.inevent";
	public Fragment 					currentFragment = null;
	private int							speakerID = -1;
	private GlobalContents				globalContents;
	private Tracking 					tracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);

		// Set Layout
		setContentView(R.layout.activity_with_fragment);

		// Saved state is checked before the intent. With neither saved state nor extras, the
		// activity finishes.
		if (savedInstanceState != null) {
			speakerID = savedInstanceState.getInt("speakerID", -1);
		} else if (getIntent() != null && getIntent().getExtras() != null) {
			speakerID = getIntent().getIntExtra("speakerID", -1);
		} else {
			finish();
		}

		globalContents = GlobalContents.getGlobalContents(this);

		Event currentEvent = globalContents.getCurrentEvent();

		// Users who are not signed in go to sign-in. Tracking and fragment setup below run only
		// when an authenticated user exists.
		if (globalContents.getAuthenticatedUser() == null) {
			Intent intent = new Intent(SpeakerActivity.this, SignInActivity.class);
			SpeakerActivity.this.startActivity(intent);

			finish();
		} else {
			// Tracking
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/speaker", speakerID, (new Date()).getTime()));

			// Setting the action bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// On recreation the restored fragment keeps its original arguments, so none is added
			// again.
			if (savedInstanceState == null) {
				// add the fragment 
				currentFragment = new SpeakerFragment();

				Bundle  arguments = new Bundle();

				arguments.putInt("speakerID", speakerID);

				currentFragment.setArguments(arguments);

				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();			
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		tracking.dispatch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("speakerID", speakerID);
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

		boolean bReturn = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				bReturn = true;
	
				break;
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}

		return bReturn;
	}

}
