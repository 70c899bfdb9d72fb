/*
 * Schedules one-shot wake-up broadcasts to InEventAlarmReceiver at the end of an event or lecture
 * and at the start and end of a meeting. Each method turns a timestamp in seconds into
 * milliseconds and skips times not after the current time as given by UTCDate.convert. For a
 * future time it shifts the alarm time with UTCDate.revert in the UTC zone and registers a
 * PendingIntent whose request code is the ID times the kind's multiplier. Exceptions are
 * swallowed, so a bad or missing field schedules nothing.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;

import java.util.Calendar;
import java.util.TimeZone;

public class NotificationHelper {

    /**
     * Each multiplier sets the PendingIntent request code per alarm kind; each alarm intent also
     * carries an action naming its kind and ID, so alarms of different kinds or IDs do not replace
     * each other even when their request codes are equal.
     */
    public static final int EVENT = 10;
    public static final int MEETING = 100;
    public static final int MEETING_CHECKIN = 200;
    public static final int LECTURE = 1000;

    public static void setupForEvent(Event event, Context ctx) {
        try {
            // getDateEnd is a string of seconds; a non-numeric or null value throws and is
            // swallowed below.
            long eventEnd = Long.parseLong(event.getDateEnd()) * 1000;
            long now = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

            if (eventEnd > now) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(eventEnd);
                eventEnd = UTCDate.revert(c, TimeZone.getTimeZone("UTC")).getTimeInMillis();

                Intent alarmIntent = new Intent(ctx, InEventAlarmReceiver.class);
                alarmIntent.putExtra("eventID", event.getEventID());
                alarmIntent.setAction("event:" + event.getEventID());

                // Event 7 gives request code 70. FLAG_CANCEL_CURRENT drops any earlier matching
                // PendingIntent, so the alarm carries the fresh extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (event.getEventID() * EVENT), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP fires at the given wall-clock time and wakes the device.
                am.set(AlarmManager.RTC_WAKEUP, eventEnd, pendingIntent);
            }
        } catch (Exception ignored) {
        }
    }

    public static void setupForLecture(Lecture lecture, Context ctx) {
        // A null context returns before the try, so no exception is raised or swallowed.
        if (ctx == null) {
            return;
        }
        try {
            long lectureEnd = Long.parseLong(lecture.getDateEnd()) * 1000;
            long now = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

            if (lectureEnd > now) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(lectureEnd);
                lectureEnd = UTCDate.revert(c, TimeZone.getTimeZone("UTC")).getTimeInMillis();

                Intent alarmIntent = new Intent(ctx.getApplicationContext(), InEventAlarmReceiver.class);
                alarmIntent.putExtra("activityID", lecture.getActivityID());
                alarmIntent.setAction("lecture:" + lecture.getActivityID());

                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), (lecture.getActivityID() * LECTURE), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first clears an alarm already set with an equal PendingIntent before
                // the new time is set.
                am.cancel(pendingIntent);
                am.set(AlarmManager.RTC_WAKEUP, lectureEnd, pendingIntent);
            }
        } catch (Exception ignored) {
        }
    }

    public static void setupForMeeting(Meeting meeting, Context ctx) {
        try {
            long meetingBegin = meeting.getDateBegin() * 1000L;
            long meetingEnd = meeting.getDateEnd() * 1000L;
            long now = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

            GlobalContents gc = GlobalContents.getGlobalContents(ctx);
            Person authenticatedPerson = gc.getAuthenticatedUser();
            // The meeting's Person object takes precedence over its stored person ID when it is
            // present.
            int person = meeting.getPerson() != null ? meeting.getPerson().getPersonID() : meeting.getPersonID();

            // The check-in alarm is set only for a future start, when someone is signed in and
            // that user is not the meeting's own person.
            if (meetingBegin > now && authenticatedPerson != null && authenticatedPerson.getPersonID() != person) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(meetingBegin);
                meetingBegin = UTCDate.revert(c, TimeZone.getTimeZone("UTC")).getTimeInMillis();

                Intent alarmIntent = new Intent(ctx.getApplicationContext(), InEventAlarmReceiver.class);
                alarmIntent.putExtra("meetingID", meeting.getMeetingID());
                alarmIntent.setAction("meetingCheckin:" + meeting.getMeetingID());

                // Meeting 3 gives request code 600 here and 300 for the feedback alarm below.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), (meeting.getMeetingID() * MEETING_CHECKIN), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                am.set(AlarmManager.RTC_WAKEUP, meetingBegin, pendingIntent);
            }

            // The feedback alarm ignores the check-in condition and needs only a future end; the
            // forFeedback extra marks it as the feedback alarm.
            if (meetingEnd > now) {
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(meetingEnd);
                meetingEnd = UTCDate.revert(c1, TimeZone.getTimeZone("UTC")).getTimeInMillis();

                Intent alarmIntent1 = new Intent(ctx.getApplicationContext(), InEventAlarmReceiver.class);
                alarmIntent1.putExtra("meetingID", meeting.getMeetingID());
                alarmIntent1.putExtra("forFeedback", true);
                alarmIntent1.setAction("meetingFeedback:" + meeting.getMeetingID());

                PendingIntent pendingIntent1 = PendingIntent.getBroadcast(ctx.getApplicationContext(), (meeting.getMeetingID() * MEETING), alarmIntent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am1 = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                am1.cancel(pendingIntent1);
                am1.set(AlarmManager.RTC_WAKEUP, meetingEnd, pendingIntent1);
            }
        } catch (Exception ignored) {
        }
    }

}
