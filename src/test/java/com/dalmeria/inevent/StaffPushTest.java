package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.SetAlarmsForFeedback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Pushes through the GCM receiver and the local reminders of the alarm receiver. */
public class StaffPushTest extends StaffAppTest {

    /** A news push for the event shows a notification that opens the event's notifications. */
    @Test
    public void newsPushNotifies() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        push("news/event.create", "1002", "Doors open at nine, {{name}}!", "");
        Notification n = notification();
        assertEquals("Doors open at nine, Ana Lima!", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Tab.Type.NOTIFICATION, ((Tab) open.getSerializableExtra("showPage")).type);
    }

    /** Of two quiz pushes, the notification left opens the later quiz. */
    @Test
    public void secondQuizPushOpensTheSecondQuiz() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        push("quiz/create", "1002", "A first quiz", "5");
        push("quiz/create", "1002", "A second quiz", "6");
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(DialogQuizActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(6, open.getIntExtra("quizID", 0));
    }

    /** Pushes of another company are dropped. */
    @Test
    public void otherCompanyPushIsDropped() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        push("news/event.create", "1003", "Not for this app", "");
        assertTrue(notifications().isEmpty());
    }

    /** A chat from someone not on this device loads the event's people first, then opens that chat. */
    @Test
    public void chatPushFromUnknownSender() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        push("chat/send", "1002", "Coffee at the lounge?", "3");
        waitFor("chat notification", () -> !notifications().isEmpty());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("personID", 0));
    }

    /** The event home sets a reminder at the event's end; when it fires, the feedback notification opens the form. */
    @Test
    public void eventEndReminderAsksForFeedback() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        Event event = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getCurrentEvent();
        Robolectric.buildActivity(EventActivity.class, new Intent()).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = reminder("eventID", 1);
        assertEquals(Long.parseLong(event.getDateEnd()) * 1000, alarm.getTriggerAtMs());

        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        run(InEventAlarmIntent.class, shadowOf(app()).getNextStartedService());
        waitFor("feedback notification", () -> !notifications().isEmpty());
        Notification n = notification();
        assertEquals(event.getName(), n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("eventID", 0));
    }

    /** Entering the event sets reminders for the person's own activities and meetings, none for other activities. */
    @Test
    public void eventEntrySetsRemindersForOwnActivitiesAndMeetings() throws Exception {
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        String staff = call("person.signIn&username=staff@example.com", "password=staff123").get("tokenID").getAsString();
        String other = call("activity.create&eventID=1&tokenID=" + staff, "name=Late talk&dateBegin=" + tomorrow + "&dateEnd=" + (tomorrow + 3600)).get("activityID").getAsString();
        Person ana = signIn("ana@example.com", "ana123", 1);
        call("activity.person.bind&activityID=3&tokenID=" + ana.getTokenID(), null);
        String meeting = call("meeting.create&eventID=1&tokenID=" + ana.getTokenID(), "dateBegin=" + tomorrow + "&dateEnd=" + (tomorrow + 1800) + "&spot=Desk 1&capacity=2").get("meetingID").getAsString();

        Robolectric.buildActivity(EventActivity.class, new Intent()).setup();
        waitFor("activity reminder", () -> reminder("activityID", 3) != null);
        waitFor("meeting reminder", () -> reminder("meetingID", Integer.parseInt(meeting)) != null);
        settle();
        assertEquals((tomorrow + 1800) * 1000, reminder("meetingID", Integer.parseInt(meeting)).getTriggerAtMs());
        assertNull(reminder("activityID", Integer.parseInt(other)));
    }

    /** The feedback alarm goes off at the event's end, in milliseconds. */
    @Test
    public void feedbackAlarmAtTheEventEnd() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        Event event = GlobalContents.getGlobalContents(app()).getCurrentEvent();
        new SetAlarmsForFeedback(app(), event).execute();
        waitFor("alarm", () -> reminder("eventID", 1) != null);
        assertEquals(Long.parseLong(event.getDateEnd()) * 1000, reminder("eventID", 1).getTriggerAtMs());
    }

    /** Sends the push as GCM does, to the manifest's receiver, then runs the service it starts. */
    private static void push(String uri, String companyID, String message, String value) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dalmeria.inevent")
                .putExtra("message_type", "gcm").putExtra("companyID", companyID).putExtra("uri", uri)
                .putExtra("eventID", "1").putExtra("message", message).putExtra("value", value);
        app().sendBroadcast(gcm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull(started);
        run(GcmIntentService.class, started);
    }

    private static void run(Class<? extends IntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The alarm set for InEventAlarmReceiver with that id extra (eventID, activityID, meetingID), or null. */
    private static ShadowAlarmManager.ScheduledAlarm reminder(String key, int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(key, 0) == id)
                return a;
        return null;
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification notification() {
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        return all.get(0);
    }
}
