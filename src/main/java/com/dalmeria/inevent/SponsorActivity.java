/*
 * Shows one sponsor loaded by ID from the local database. The ID comes from the sponsorID extra
 * or, after recreation, from saved state. The screen finishes if no ID is available, the query
 * fails or no row matches. A found sponsor supplies the toolbar title and the tracked ID, and a
 * SponsorFragment is added on a fresh start. onSaveInstanceState writes the ID back so that
 * recreation can find it.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.fragment.SponsorFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class SponsorActivity extends ToolbarActivity
{
	public  Fragment               currentFragment = null;
	
	public Sponsor 		 currentSponsor;
	public Event 		 currentEvent;
	public GlobalContents		globalContents;
	public Tracking 			tracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);

		// Set Layout
		setContentView(R.layout.activity_with_fragment);

		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		
		int sponsorID = getIntent().getIntExtra("sponsorID", -1);

		Log.d("SponsorID", "'" + sponsorID + "'");
		// -1 marks a missing ID. A fresh start with -1 finishes at once. On recreation the saved
		// value replaces the extra: a saved 12 loads sponsor 12 even when the extra was -1.
		if (sponsorID == -1 && savedInstanceState == null) {
			finish();
		} else {
			if (savedInstanceState != null) {
				sponsorID = savedInstanceState.getInt("sponsorID", -1);
				
				if (sponsorID == -1) {
					finish();
					
					return;
				}
			}
			
			DatabaseHelper dh = null;
			Dao<Sponsor, Integer> sponsorDao = null;

			try {
				dh = ContentHelper.getDbHelper(this);
				sponsorDao = dh.getSponsorDao();
				currentSponsor = sponsorDao.queryForId(sponsorID);
			} catch (SQLException e) {
				e.printStackTrace();
				// The return matters because finish only schedules the close; without it the code
				// below would run with no sponsor loaded.
				finish();
				
				return;
			}
			
			// An unknown ID makes queryForId return null rather than throw, so that case is
			// handled apart from the SQLException.
			if (currentSponsor == null) {
				finish();
			} else {
	
			// Setting action bar
			getSupportActionBar().setTitle(currentSponsor.getCompanyName());
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
			if(currentSponsor != null) {
				// The tracking ID slot carries the sponsor's own ID, taken from the loaded row.
				tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/sponsor", currentSponsor.getSponsorID(), (new Date()).getTime()));
			}
			
			if (savedInstanceState == null) {
				// add the fragment
				currentFragment = new SponsorFragment();
				
				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
			}
			}
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Requires that onCreate loaded a sponsor. The ID is stored under the same key that
		// onCreate reads back.
		outState.putInt("sponsorID", currentSponsor.getSponsorID());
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
