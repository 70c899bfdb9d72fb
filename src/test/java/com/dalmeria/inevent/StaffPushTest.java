package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.SetAlarmsForFeedback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Pushes through the GCM receiver (N5) and the local reminders of the alarm receiver (N6). */
public class StaffPushTest extends StaffAppTest {

    /** N5: a news push for the event shows a notification that opens the event's notifications. */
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

    /** N5: pushes of another company are dropped. */
    @Test
    public void otherCompanyPushIsDropped() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        push("news/event.create", "1003", "Not for this app", "");
        assertTrue(notifications().isEmpty());
    }

    /** N5: a chat from someone not on this device loads the event's people first, then opens that chat. */
    @Test
    public void chatPushFromUnknownSender() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        push("chat/send", "1002", "Coffee at the lounge?", "3");
        waitFor("chat notification", () -> !notifications().isEmpty());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("personID", 0));
    }

    /** N6: the event home sets a reminder at the event's end; when it fires, the feedback notification opens the form. */
    @Test
    public void eventEndReminderAsksForFeedback() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        Event event = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getCurrentEvent();
        Robolectric.buildActivity(EventActivity.class, new Intent()).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = reminder();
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

    /** N6: the feedback alarm goes off at the event's end, in milliseconds. */
    @Test
    public void feedbackAlarmAtTheEventEnd() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        Event event = GlobalContents.getGlobalContents(app()).getCurrentEvent();
        new SetAlarmsForFeedback(app(), event).execute();
        waitFor("alarm", () -> reminder() != null);
        assertEquals(Long.parseLong(event.getDateEnd()) * 1000, reminder().getTriggerAtMs());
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

    /** The alarm set for InEventAlarmReceiver, or null. */
    private static ShadowAlarmManager.ScheduledAlarm reminder() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (InEventAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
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
