/*
 * Ends a QR-code sign-in (ScannerActivity, extras "eventID" and "filled"): when the person has not
 * filled the event's enrollment form yet, it opens that form first; then it hands the event to
 * MainActivity, which loads it and enters it.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class EventEnrollmentActivity extends ToolbarActivity {

	private int eventID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventID = getIntent().getIntExtra("eventID", 0);

		// On recreation the form is already open, and its result comes back here.
		if (savedInstanceState == null) {
			if (getIntent().getBooleanExtra("filled", true)) {
				enterEvent();
			} else {
				Intent form = new Intent(this, FeedbackActivity.class);
				form.putExtra("eventID", eventID);
				form.putExtra("enrollment", true);
				form.putExtra("fullscreen", true);
				startActivityForResult(form, FeedbackActivity.REQ_REGISTRATION_FEEDBACK);
			}
		}
	}

	/**
	 * Whether the form was sent or left, the person goes on into the event.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FeedbackActivity.REQ_REGISTRATION_FEEDBACK)
			enterEvent();
	}

	private void enterEvent() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("eventID", eventID);
		startActivity(intent);
		finish();
	}
}
