/*
 * Lists speakers. onCreate titles the toolbar with the company tool's "speaker" tab text and
 * records a screen/speakers view. It adds a SpeakersFragment only on a fresh start, so a restored
 * fragment is not duplicated. Back and toolbar home both finish with the slide transition, and
 * tracking is dispatched when the activity is destroyed.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class SpeakersActivity extends ToolbarActivity
{
	public  Fragment               currentFragment = null;
	public Tracking 			tracking;
	public Person 				currentPerson;
	public Event 				currentEvent;
	public GlobalContents		globalContents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);
		
		// Preparing the company tool
		CompanyTool companyTool = GlobalContents.getCompanyTool(this);

		// Set Layout
		setContentView(R.layout.activity_with_fragment);

		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentPerson = globalContents.getAuthenticatedUser();

		getSupportActionBar().setTitle(companyTool.getTabText("speaker", getString(R.string.Speaker)));
		
		// Setting action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// With no current person the view is still recorded, using 0 in place of the person ID.
		if(currentPerson != null) {
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/speakers", currentPerson.getPersonID(), (new Date()).getTime()));
		} else {
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/speakers", 0, (new Date()).getTime()));
		}
		
		// A recreated activity already has its restored fragment in R.id.container, so only a
		// fresh start adds one.
		if (savedInstanceState == null) {
			// add the fragment 
			currentFragment = new SpeakersFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
		}
	}

	protected void onDestroy() {
		super.onDestroy();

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
