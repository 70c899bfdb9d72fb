package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.NewsFragment;
import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Notifications and news: NotificationsActivity/Fragment, NotificationAdapter, SendMessageActivity, NewsFragment. */
public class NotificationsTest extends AppTest {

    private static final String LUNCH = "Lunch is served in the garden from 12:00.";
    private static final String CARLA = "Shall we have lunch together?";
    private static final String BADGE = "Ana, your badge is ready at the front desk.";

    @Before
    public void seed() throws Exception {
        FeedSession.freshBackend();
    }

    /** Counts the flow's answers from the backend as the screen receives them. */
    public static class Answers {
        int count;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(NotificationService.NotificationListEvent answer) {
            if (!answer.fromBd)
                count++;
        }
    }

    /**
     * The flow lists the news that the user receives, newest first, also after the reload
     * that follows the first answer; announcements carry no sender.
     */
    @Test
    public void flowListsTheUsersNews() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        RecyclerView flow = openFlow();
        waitFor("reload", () -> answers.count == 2);
        assertEquals(List.of(LUNCH, CARLA, BADGE), messages(flow));
        View first = FeedTest.row(flow, 0);
        assertEquals("Announcement", ((TextView) first.findViewById(R.id.flowTitle)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.layoutActions).getVisibility());
    }

    /** A personal message opens a chat with its sender. */
    @Test
    public void personalMessageOpensAChat() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        RecyclerView flow = openFlow();
        View carla = FeedTest.row(flow, 1);
        assertEquals("Carla Souza", ((TextView) carla.findViewById(R.id.flowTitle)).getText().toString());
        carla.performClick();
        Intent chat = shadowOf((Activity) flow.getContext()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("personID", -1));
    }

    /** Push: the message of a push shows in a dialog; leaving opens the event. */
    @Test
    public void pushMessageShowsAndBackOpensTheEvent() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        NotificationsActivity screen = start(NotificationsActivity.class, new Intent()
                .putExtra(NotificationsActivity.DIALOG_EXTRA, true).putExtra(NotificationsActivity.DIALOG_EXTRA_MSG, "Doors open"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Doors open", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        screen.onBackPressed();
        assertEquals(EventActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Staff send a message of three characters or more to the whole event, and attendees get it. */
    @Test
    public void staffSendNewsToTheEvent() throws Exception {
        FeedSession.signIn("staff@example.com", "staff123", 1);
        NotificationsActivity screen = start(NotificationsActivity.class, new Intent());
        shadowOf(screen).clickMenuItem(R.id.action_send_message);
        ListView targets = FeedSession.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(0, form.getIntExtra("TARGET", -1));
        Activity send = start(SendMessageActivity.class, form);
        type(send, R.id.editMessage, "ok");
        click(send, R.id.buttonOk);
        assertNotNull(((TextView) send.findViewById(R.id.editMessage)).getError());
        type(send, R.id.editMessage, "Doors close at six");
        click(send, R.id.buttonOk);
        waitFor("sent", send::isFinishing);
        assertEquals(103, shadowOf(send).getResultCode());
        Person carla = FeedSession.signIn("carla@example.com", "carla123", 1);
        assertTrue(news(carla).contains("Doors close at six"));
    }

    /** A message to one person (the event screen picks them) reaches only that person. */
    @Test
    public void staffSendNewsToOnePerson() throws Exception {
        FeedSession.signIn("staff@example.com", "staff123", 1);
        Activity send = start(SendMessageActivity.class, new Intent().putExtra("TARGET", 2).putExtra("PERSON", 3));
        type(send, R.id.editMessage, "Carla, your talk starts in ten minutes");
        click(send, R.id.buttonOk);
        waitFor("sent", send::isFinishing);
        assertTrue(news(FeedSession.signIn("carla@example.com", "carla123", 1)).contains("Carla, your talk starts in ten minutes"));
        assertTrue(!news(FeedSession.signIn("ana@example.com", "ana123", 1)).contains("Carla, your talk starts in ten minutes"));
    }

    /** An activity picker that closes with nothing to pick (event 3 has no activities) opens no form. */
    @Test
    public void staffActivityPickerWithNothingToPick() throws Exception {
        FeedSession.signIn("staff@example.com", "staff123", 3);
        EventActivity event = start(EventActivity.class, new Intent().putExtra("showPage", new Tab(Tab.Type.NOTIFICATION)));
        settle();
        shadowOf(event).clickMenuItem(R.id.action_send_message);
        ListView targets = FeedSession.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        targets.performItemClick(targets.getChildAt(1), 1, 1);
        Intent picker = shadowOf(event).getNextStartedActivity();
        Activity selector = start(LectureSelectorActivity.class, picker);
        assertTrue(selector.isFinishing());
        shadowOf(event).receiveResult(picker, shadowOf(selector).getResultCode(), null);
        assertNull(shadowOf(event).getNextStartedActivity());
    }

    /** Staff remove news from the flow. */
    @Test
    public void staffRemoveNews() throws Exception {
        Person staff = FeedSession.signIn("staff@example.com", "staff123", 1);
        RecyclerView flow = openFlow();
        FeedTest.row(flow, 0).findViewById(R.id.buttonAction).performClick();
        waitFor("removed", () -> !messages(flow).contains(LUNCH));
        assertTrue(!news(staff).contains(LUNCH));
    }

    /** On the event screen the flow offers the RSVP, which is sent to the backend. */
    @Test
    public void rsvpFromTheEventScreen() throws Exception {
        Person ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        EventActivity event = start(EventActivity.class, new Intent().putExtra("showPage", new Tab(Tab.Type.NOTIFICATION)));
        waitFor("RSVP offered", () -> event.rsvpLayout.getVisibility() == View.VISIBLE);
        FeedSession.touch(event.findViewById(R.id.actionAcceptRsvp));
        waitFor("RSVP sent", () -> FeedSession.list("flow.find&eventID=1&tokenID=" + ana.getTokenID(), null)
                .get(0).getAsJsonObject().get("rsvp").getAsString().equals("1"));
    }

    /** The legacy news list (nothing in the tree hosts it; here the event screen does). */
    @Test
    public void legacyNewsList() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        EventActivity event = start(EventActivity.class, new Intent());
        event.getSupportFragmentManager().beginTransaction().replace(R.id.container, new NewsFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        ListView list = (ListView) event.findViewById(R.id.listView);
        waitFor("news", () -> list.getAdapter().getCount() == 3);
    }

    private RecyclerView openFlow() {
        RecyclerView flow = (RecyclerView) start(NotificationsActivity.class, new Intent()).findViewById(R.id.recyclerView);
        waitFor("flow", () -> flow.getAdapter().getItemCount() > 0);
        settle();
        return flow;
    }

    private static List<String> messages(RecyclerView flow) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < flow.getAdapter().getItemCount(); i++)
            messages.add(((NotificationAdapter) flow.getAdapter()).getItem(i).getMessage());
        return messages;
    }

    /** The messages of the flow that the backend answers the person. */
    private static List<String> news(Person person) {
        List<String> messages = new ArrayList<>();
        for (JsonElement n : FeedSession.list("flow.find&eventID=1&tokenID=" + person.getTokenID(), null))
            if (n.getAsJsonObject().has("message"))
                messages.add(n.getAsJsonObject().get("message").getAsString());
        return messages;
    }
}
