/*
 * Hosts the schedule list screen. onCreate loads the shared GlobalContents and the current event,
 * hides the standard floating button, and titles the toolbar with the company tool's "schedule"
 * tab text. On a fresh start it also adds a ScheduleFragment. The fragment calls back into
 * onItemSelected. A Lecture is stored as the current lecture and opens LectureActivity; any other
 * model opens MeetingSingleActivity. Both use request code 1 and a slide transition. Back and the
 * toolbar home button share one finish-with-slide path, and tracking is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

import mbanje.kurt.fabbutton.FabButton;

public class ScheduleActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected
{
	protected static final String       TAG         = "ScheduleActivity";
	public static final String          PREFS_NAME  = "com.dalmeria.inevent";
	public FabButton fabWheel;
	public GlobalContents 		   globalContents;
	public  Fragment               currentFragment = null;

	public Tracking 			tracking;
	public Person 				currentPerson;
	public Event 				currentEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);

		// Set Layout
		setContentView(R.layout.activity_with_fragment_and_tabs);
		
		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();

		fab = (FloatingActionButton) findViewById(R.id.fab);
		// Only the standard fab is hidden; the wheel-style button at R.id.fab2 stays and is
		// exposed through the public fabWheel field.
		fab.setVisibility(View.GONE);

		fabWheel = (FabButton) findViewById(R.id.fab2);

		final CompanyTool companyTool = GlobalContents.getCompanyTool(this);

		// The second argument is the localized default that goes with the "schedule" key.
		getSupportActionBar().setTitle(companyTool.getTabText("schedule", getString(R.string.Schedule)));

		// Setting action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A screen view is recorded only when a person is set. The record holds the event ID, the
		// screen path, the person ID and the current epoch milliseconds.
		if(currentPerson != null) {
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/schedule", currentPerson.getPersonID(), new Date().getTime()));
		}

		// On recreation the fragment manager restores the previous fragment itself, so adding
		// another here would stack a second copy in R.id.container.
		if (savedInstanceState == null) {
			// add the fragment 
			currentFragment = new ScheduleFragment();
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
		// Runs after the superclass handles back, so the slide exit animation applies to the
		// finishing activity.
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public void onItemSelected(SortableModel model) {
		try {
			// Precondition: the fragment passes only Lecture or Meeting models, because anything
			// that is not a Lecture is cast to Meeting below.
			if (model instanceof Lecture) {
				Lecture lecture = (Lecture) model;
				// The whole lecture object is put on the shared GlobalContents, while the intent
				// carries only its ID.
				GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);

				Intent intent = new Intent(this, LectureActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());

				startActivityForResult(intent, Codes.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(this);
			} else {
				Meeting meeting = (Meeting) model;

				Intent intent = new Intent(this, MeetingSingleActivity.class);
				intent.putExtra("meetingID", meeting.getMeetingID());

				startActivityForResult(intent, Codes.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(this);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bReturn = false;

		// The toolbar up arrow reuses onBackPressed, so both exits get the same slide transition.
		// Every other item is left to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();

			bReturn = true;

			break;
		default:
			bReturn = super.onOptionsItemSelected(item);
		}

		return bReturn;
	}

}
