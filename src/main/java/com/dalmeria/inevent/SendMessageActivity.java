/*
 * Composes and sends a news message to one of three targets chosen by the TARGET extra. onCreate
 * reads the target, loads the lecture or person by ID through the ORMLite DAOs to label the
 * header, and keeps the target ID as a string. The send button checks the text length and shows a
 * blocking progress dialog. It then builds a local Delegate whose constructor issues the matching
 * News call and whose requestResults callback reports the outcome. Back, cancel and a successful
 * send all set result 103 and play the same slide animation.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint("NewApi")
public class SendMessageActivity extends ActionBarActivity 
{
	/**
	 * Null for the whole-event target; otherwise the lecture or person ID from the extras, as a
	 * string.
	 */
	private String		 targetID;

	private	Lecture 	 lecture;	
	private	Person 		 person;	

	private String		 eventID;	

	private DatabaseHelper dh               = null;
	private Dao<Lecture, Integer> lectureDao = null;
	private Dao<Person,  Integer> personDao  = null;

	private ProgressDialog progressDialog;

	/**
	 * Target kind from the TARGET extra; SendNews reads it again to pick which News call to make.
	 */
	private int			 target;
	
	@Override
	public void onBackPressed() {
		// Result 103 is returned on back, cancel and a successful send alike, so the caller cannot
		// tell these outcomes apart by the code.
		setResult(Codes.FOR_SEND_MESSAGE_OK);
		finish();
		overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_send_message);

		NewTextView imageType = (NewTextView) findViewById(R.id.imageType);
		TextView textType     = (TextView)    findViewById(R.id.textType);
		Bundle    extras      = getIntent().getExtras();
		// getExtras must be non-null here, or this line throws. A missing TARGET reads as 0, the
		// whole-event target.
		target 	  			  = extras.getInt("TARGET");
		
		dh = ContentHelper.getDbHelper(this);
		
		// Only targets 0 and 2 use this, because their News calls take the event ID.
		eventID = String.valueOf(GlobalContents.getGlobalContents(this).getCurrentEvent().getEventID());

		// 0: whole event, 1: one activity, 2: one person
		switch (target) {
		case Constants.MESSAGE_EVENT:
			imageType.setText(R.string.md_event);
			textType.setText(R.string.dialog_send_message_event);
			targetID = null;
			break;
		case Constants.MESSAGE_ACTIVITY:
			imageType.setText(R.string.md_people);
			
			int lectureID = extras.getInt("LECTURE");
			
			try {
				lectureDao = dh.getLectureDao();
				lecture = lectureDao.queryForId(lectureID);
				targetID = String.valueOf(lectureID);
				// If no lecture matches, the label is empty but targetID is still set, so a send
				// still goes to that ID.
				textType.setText(lecture == null ? "" : lecture.getName());
			} catch (SQLException e) {
				e.printStackTrace();
				finish();
			}
			break;
		case Constants.MESSAGE_PERSON:
			imageType.setText(R.string.md_person);
			
			int personID = extras.getInt("PERSON");
			
			try {
				personDao = dh.getPersonDao();
				person = personDao.queryForId(personID);
				targetID = String.valueOf(personID);									
				textType.setText(person == null ? "" : person.getName());
			} catch (SQLException e) {
				e.printStackTrace();
				finish();
			}
			break;
		}

		Button cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Codes.FOR_SEND_MESSAGE_OK);
				finish();
				overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
			}

		});

		Button send = (Button) findViewById(R.id.buttonOk);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText messageToSend = (EditText) findViewById(R.id.editMessage);
				
				// Messages shorter than 3 characters are rejected: "ok" (2) shows the error, while
				// "yes" (3) goes on. Spaces count toward the length.
				if (messageToSend.getText().toString().length() < 3) {
					messageToSend.setError(getString(R.string.errTextTooShort));
				} else {
					progressDialog = new ProgressDialog(SendMessageActivity.this);
					progressDialog.setMessage(getString(R.string.progress_please_wait));
					// Touching outside does not close the dialog; requestResults dismisses it once
					// the request answers.
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					
					
					// Declared inside the click handler so it can reach target, eventID, targetID
					// and progressDialog of the enclosing activity.
					class SendNews extends Delegate {
						
						private DefAPI api;
						
						public SendNews(String message) {
							// The API object is given this delegate, which is how the response
							// reaches requestResults below.
							api = new DefAPI(this);
							
							switch (target) {
								case Constants.MESSAGE_EVENT:
									// All three calls use the authenticated user's token, so a
									// signed-in user is required when sending.
									News.createForEvent(GlobalContents.getGlobalContents(SendMessageActivity.this).getAuthenticatedUser().getTokenID(), eventID, message, api);
									break;
								case Constants.MESSAGE_ACTIVITY:
									News.createForActivity(GlobalContents.getGlobalContents(SendMessageActivity.this).getAuthenticatedUser().getTokenID(), targetID, message, api);
									break;
								case Constants.MESSAGE_PERSON:
									News.createForPerson(GlobalContents.getGlobalContents(SendMessageActivity.this).getAuthenticatedUser().getTokenID(), eventID, targetID, message, api);
									break;
							}
						}
						
						@Override
						public void requestResults(boolean bHasInternet, Response<String> response, JSONObject json, String cookie) {
							progressDialog.dismiss();
							
							if (bHasInternet) {
								switch (response.code()) {
								case 200:
									ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);
									setResult(Codes.FOR_SEND_MESSAGE_OK);
									finish();
									overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
									break;
								default:
									ToastHelper.make(response.message(), SendMessageActivity.this);
									break;
								}
							} else {
								ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
							}
						}
						
						
						public Context getContext() {
							return null;
						}
					}
					// The request is issued inside the constructor, so creating the object is all
					// that is needed.
					new SendNews(messageToSend.getText().toString());
				}
			}

		});
	}

}
