/*
 * Schedules feedback alarms off the main thread, either one per lecture or one for a single event.
 * Each alarm is a broadcast to InEventAlarmReceiver whose extras carry requestCode 0 with
 * activityID for a lecture, or 1 with eventID for the event. The lecture's or event's id doubles
 * as the PendingIntent request code. Any existing alarm for that PendingIntent is cancelled, then
 * an RTC_WAKEUP alarm is set at the item's end time.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;

import java.util.List;

public class SetAlarmsForFeedback extends AsyncTask<String, String, String> {

    private List<Lecture> lectures = null;
    private Event event = null;
    private Context context = null;

    /**
     * Each constructor fills only one of lectures and event; an empty lecture list schedules
     * nothing.
     */
    public SetAlarmsForFeedback(Context context, List<Lecture> lectures) {
        this.lectures = lectures;
        this.context = context;
    }

    public SetAlarmsForFeedback(Context context, Event event) {
        this.event = event;
        this.context = context;
    }


    @Override
    protected String doInBackground(String... sUrl) {
        if (lectures != null) {
            for (int i = 0; i < lectures.size(); i++) {
                Lecture lecture = lectures.get(i);

                Intent alarmIntent = new Intent(context, InEventAlarmReceiver.class);
                alarmIntent.putExtra("requestCode", 0);
                alarmIntent.putExtra("activityID", lecture.getActivityID());

                // Using the activity id as request code gives each lecture its own PendingIntent,
                // and scheduling the same lecture again targets the same one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lecture.getActivityID(), alarmIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Removes an alarm already set for this lecture, so rescheduling leaves one alarm,
                // not two.
                alarmManager.cancel(pendingIntent);
                // dateEnd is in epoch seconds and the alarm takes milliseconds. It must parse as
                // a long. Otherwise NumberFormatException aborts the loop, and later lectures get
                // no alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        Long.parseLong(lecture.getDateEnd()) * 1000,
                        pendingIntent);
            }
        } else if (event != null) {
            Intent alarmIntent = new Intent(context, InEventAlarmReceiver.class);
            alarmIntent.putExtra("requestCode", 1);
            alarmIntent.putExtra("eventID", event.getEventID());
            // The action keeps the event PendingIntent apart from a lecture's with the same id.
            alarmIntent.setAction("com.dalmeria.inevent.FEEDBACK_EVENT");

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, event.getEventID(), alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Same seconds-to-milliseconds rule: a dateEnd of "1500000000" fires at 1500000000000
            // ms. A value that won't parse throws out of doInBackground and sets no alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    Long.parseLong(event.getDateEnd()) * 1000,
                    pendingIntent);
        }

        // The task produces no result; it is always null.
        return null;
    }
}
