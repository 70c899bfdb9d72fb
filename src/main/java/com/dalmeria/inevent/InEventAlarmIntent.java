/*
 * Background service that handles alarm intents forwarded by InEventAlarmReceiver. It reads an
 * event, activity or meeting id from the extras, loads that row through the ORMLite DAOs and, for
 * a signed-in user, posts a notification. Event and activity ids go through LoadFeedback, which
 * asks the API for feedback data and notifies only when the returned data array is non-empty.
 * Meeting ids notify at once, either to check in or to give feedback. Every notification uses the
 * entity id as both its pending-intent request code and its notification id.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class InEventAlarmIntent extends IntentService {

	/**
	 * An activity alarm with this type sends no feedback request; any other type, including the -1
	 * default, does.
	 */
	public static final int ACTIVITY_REMINDER = 1;

	public static final int EVENT_FEEDBACK = 16;

	public static final int ACTIVITY_FEEDBACK = 17;

	public static final int MEETING_CHECKIN = 18;

	/**
	 * Set at the start of every onHandleIntent and read by the meeting feedback notification to
	 * tell whether the meeting's person is the user.
	 */
	private Person user;

	/**
	 * No-argument constructor the system uses to create the service; the name is passed to
	 * IntentService for its worker thread.
	 */
	public InEventAlarmIntent() {
		super("InEventAlarmIntent");
	}

	public InEventAlarmIntent(String name) {
		super(name);
	}

	/**
	 * Runs on the IntentService worker thread. Ids are tested in the order event, activity,
	 * meeting, so an intent carrying several ids is handled only for the first one present.
	 * Nothing happens when no user is signed in.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

        // A missing extras bundle leads to a NullPointerException that the catch below logs, which
        // drops the alarm.
        Bundle extras = intent.getExtras();
        DatabaseHelper dh = new DatabaseHelper(this.getApplicationContext());

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();

		Log.d("AlarmIntent", "New intent!");

        if (user != null) {

            try {
                // Each extra defaults to -1, which is the "absent" marker tested below.
                int eventID = extras.getInt("eventID", -1);
                int activityID = extras.getInt("activityID", -1);
                int meetingID = extras.getInt("meetingID", -1);
                int type = extras.getInt("type", -1);

                if (eventID != -1) {
                    Dao<Event, Integer> dao = dh.getEventDao();

                    Event event = dao.queryForId(eventID);

                    if (event != null && user != null) {
                        new LoadFeedback(user, event, this.getApplicationContext());
                    }
                } else if (activityID != -1) {
                    Dao<Lecture, Integer> dao = dh.getLectureDao();

                    Lecture lecture = dao.queryForId(activityID);

                    // Only lectures whose approved value is the string "1" go further.
                    if (lecture != null && lecture.getApproved().equals("1") && user != null) {

                        // Send intent for notification
                        if (type != ACTIVITY_REMINDER) {
                            // Reminder alarms stop here; any other type first asks the API for
                            // feedback data, then notifies.
                            new LoadFeedback(user, lecture, this.getApplicationContext());
                        }

                    }
                } else if (meetingID != -1) {
                    Log.d("AlarmIntent", "For meeting!");
                    Dao<Meeting, Integer> dao = dh.getMeetingDao();
                    Meeting meeting = dao.queryForId(meetingID);
                    // The meeting must belong to the current event; if no current event is set,
                    // the call ends in the NullPointerException handler below.
                    if (meeting != null && user != null &&
                            meeting.getEventID() == globalContents.getCurrentEvent().getEventID()) {

                        // forFeedback defaults to false, so an alarm without that extra is handled
                        // as the check-in reminder.
                        if (!extras.getBoolean("forFeedback", false)) {
                            Log.d("AlarmIntent", "For check in!");
                            sendCheckInNotification(meeting);
                        } else {
                            Log.d("AlarmIntent", "For feedback!");
                            sendFeedbackNotification(meeting, this);
                        }
                    }

                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
				e.printStackTrace();
			}
        }
		InEventAlarmReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds a notification that opens FeedbackActivity with the eventID extra. The event id is
	 * both request code and notification id, so a later alarm for the same event updates the
	 * pending intent's extras through FLAG_UPDATE_CURRENT and replaces the shown notification.
	 */
	static private void sendFeedbackNotification(Event event, Context context) {

		Intent intentOpenFeedback = new Intent(context, FeedbackActivity.class);

		intentOpenFeedback.putExtra("eventID", event.getEventID());

		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context,
				event.getEventID(),
				intentOpenFeedback,
				Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.drawable.ic_stat_name;

		Notification n  = new NotificationCompat.Builder(context)
				.setContentTitle(event.getName())
				.setContentText(context.getString(R.string.buttonSendFeedback))
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(event.getName())
						.bigText(context.getString(R.string.notificationFeedback))
						.setSummaryText(context.getString(R.string.buttonSendFeedback)))
				.setSound(Uri.parse("android.resource://"+ context.getPackageName() + "/" + R.raw.a_gentle_breeze))
				.setContentIntent(pIntentOpenFeedback)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(event.getEventID(), n);

	}

	/**
	 * Same as the event version, but keyed by activity id and using the activity feedback text.
	 * Event, activity and meeting ids all share one notification id space in this class.
	 */
	static private void sendFeedbackNotification(Lecture lecture, Context context) {

		Intent intentOpenFeedback = new Intent(context, FeedbackActivity.class);

		intentOpenFeedback.putExtra("activityID", lecture.getActivityID());

		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context,
				lecture.getActivityID(),
				intentOpenFeedback,
				Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.drawable.ic_stat_name;

		Notification n  = new NotificationCompat.Builder(context)
				.setContentTitle(lecture.getName())
				.setContentText(context.getString(R.string.buttonSendFeedback))
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(lecture.getName())
						.bigText(context.getString(R.string.notificationFeedbackActivity))
						.setSummaryText(context.getString(R.string.buttonSendFeedback)))
				.setSound(Uri.parse("android.resource://"+ context.getPackageName() + "/" + R.raw.a_gentle_breeze))
				.setContentIntent(pIntentOpenFeedback)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(lecture.getActivityID(), n);
	}

	/**
	 * Takes the service itself rather than a plain Context so it can read the signed-in user.
	 */
	static private void sendFeedbackNotification(Meeting meeting, InEventAlarmIntent context) {

		Intent intentOpenFeedback = new Intent(context, FeedbackActivity.class);

		intentOpenFeedback.putExtra("meetingID", meeting.getMeetingID());

		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context,
				meeting.getMeetingID(),
				intentOpenFeedback,
				Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.drawable.ic_stat_name;

		String text;

		// Example: if the meeting's person id equals the user's id, the "you" text is used; any
		// other id formats the "with" text using that person's name.
		if (meeting.getPerson().getPersonID() == context.user.getPersonID()) {
			text = context.getString(R.string.notification_message_meeting_feedback_you);
		} else {
			text = String.format(context.getString(R.string.notification_message_meeting_feedback_with),
					meeting.getPerson().getName());
		}

		Notification n  = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.notification_title_meeting_feedback))
				.setContentText(text)
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(context.getString(R.string.notification_title_meeting_feedback))
						.bigText(text)
						.setSummaryText(context.getString(R.string.buttonSendFeedback)))
				.setSound(Uri.parse("android.resource://"+ context.getPackageName() + "/" + R.raw.a_gentle_breeze))
				.setContentIntent(pIntentOpenFeedback)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(meeting.getMeetingID(), n);
	}

	/**
	 * Delegate whose constructors send the feedback request straight away; when the reply arrives
	 * in requestResults, it notifies for whichever of lecture or event it holds. Creating the
	 * object is the whole action, which is why callers discard it.
	 */
	static class LoadFeedback extends Delegate {

		private Context context = null;

		private Lecture lecture = null;

		private Event event = null;

		public LoadFeedback(Person user, Event event, Context context) {
			DefAPI api = new DefAPI(this);
			this.event = event;
			this.context = context;

			// A null user or event is filled from GlobalContents when a context is available; if
			// either is still null, no request is sent. The event field keeps the value that was
			// passed in.
			if (user == null && context != null) {
				GlobalContents globalContents = GlobalContents.getGlobalContents(context);
				user = globalContents.getAuthenticatedUser();
			}

			if (event == null && context != null) {
				GlobalContents globalContents = GlobalContents.getGlobalContents(context);
				event = globalContents.getCurrentEvent();
			}

			if (event != null && user != null) {
				Event.getFeedback(event.getEventID(), user.getTokenID(), api);
			}

		}

		/**
		 * There is no null fallback here: lecture and user must be non-null. The request asks for
		 * the feedback of the activity.
		 */
		public LoadFeedback(Person user, Lecture lecture, Context context) {
			DefAPI api = new DefAPI(this);
			this.lecture = lecture;
			this.context = context;
			Lecture.getFeedback(lecture.getActivityID(), user.getTokenID(), api);
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {

		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String failMsg) {

			// Only a reply with internet available and HTTP 200 counts. An empty data array sends
			// no notification. The lecture is checked first, and each constructor sets at most one
			// of the two fields.
			if (hasInternet && response.code() == HttpURLConnection.HTTP_OK) {

				try {

					JSONArray jsonArray = result.getJSONArray("data");
					if (jsonArray.length() > 0) {
						if (lecture != null) {
							sendFeedbackNotification(lecture, context);
						} else if (event != null) {
							sendFeedbackNotification(event, context);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Check-in reminder that opens MeetingSingleActivity for the meeting and is titled with the
	 * other person's name. It shares the meeting id as notification id with the meeting feedback
	 * notification, so each replaces the other.
	 */
	private void sendCheckInNotification(Meeting meeting) {

		Intent intentMeeting = new Intent(getApplicationContext(), MeetingSingleActivity.class);
		intentMeeting.putExtra("meetingID", meeting.getMeetingID());

		PendingIntent pIntentMeeting = PendingIntent.getActivity(getApplicationContext(),
				meeting.getMeetingID(),
				intentMeeting,
				Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.drawable.ic_stat_name;

		Notification n  = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName())
				.setContentText(getString(R.string.text_meeting_will_start_check_in))
				.setSmallIcon(iconRefID)
				.setSound(Uri.parse("android.resource://"+ getApplicationContext().getPackageName() + "/" + R.raw.a_gentle_breeze))
				.setContentIntent(pIntentMeeting)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(meeting.getMeetingID(), n);
	}
}
