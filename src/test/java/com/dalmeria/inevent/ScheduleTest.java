package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The schedule tab: days, my meetings, the personal calendar, pinning and the filters. */
public class ScheduleTest extends ScheduleAreaTest {

    /** The tab opens on today's page of the event with its activities and my meetings. */
    @Test
    public void scheduleTabListsTodaysActivitiesAndMyMeetings() throws Exception {
        EventActivity home = schedule();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        List<String> today = texts(page(home));
        assertTrue(today.contains("Opening keynote"));
        assertTrue(today.contains("Meeting with Carla Souza"));
        assertFalse(today.contains("Design and code panel"));
    }

    /** The button switches to my own calendar, which keeps only what I pinned; a meeting's row keeps no activity's place or pin. */
    @Test
    public void personalCalendarKeepsOnlyPinnedActivities() throws Exception {
        EventActivity home = schedule();
        home.fabWheel.performClick();
        later();
        List<String> today = texts(page(home));
        assertTrue(today.contains("Opening keynote"));
        assertFalse(today.contains("Java workshop"));
        List<String> meeting = texts(row(page(home), "Meeting with Carla Souza"));
        assertFalse(meeting.contains("Room 2") || meeting.contains("Pin"));
    }

    /** The pin button puts tomorrow's panel on my schedule. */
    @Test
    public void pinPutsAnActivityOnMySchedule() throws Exception {
        EventActivity home = schedule();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(2);
        later();
        View row = row(home, "Design and code panel");
        assertEquals("Pin", text(row, R.id.leftButtonText));
        row.findViewById(R.id.leftButton).performClick();
        await("pinned", () -> "Pinned".equals(text(row(home, "Design and code panel"), R.id.leftButtonText)));
        assertEquals("1", ContentHelper.getDbHelper(home).getLectureDao().queryForId(3).getApproved());
    }

    /** The place filter keeps the activities of the chosen place. */
    @Test
    public void placeFilterKeepsThatPlace() throws Exception {
        EventActivity home = filterPanel();
        clickRow(home.findViewById(R.id.listPlaces), "Room 2");
        click(home, R.id.showResult);
        assertEquals("Room 2", text(home.getWindow().getDecorView(), R.id.filterName));
        List<String> today = texts(page(home));
        assertTrue(today.contains("Java workshop"));
        assertFalse(today.contains("Opening keynote"));
    }

    /** The tag filter keeps the activities with a chosen tag. */
    @Test
    public void tagFilterKeepsTaggedActivities() throws Exception {
        EventActivity home = filterPanel();
        find(home.getWindow().getDecorView(), "KEYNOTE").performClick();
        click(home, R.id.showResult);
        List<String> today = texts(page(home));
        assertTrue(today.contains("Opening keynote"));
        assertFalse(today.contains("Java workshop"));
    }

    /** The search box keeps the activities whose speaker, place or name matches. */
    @Test
    public void searchMatchesSpeakers() throws Exception {
        EventActivity home = schedule();
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_filter).getActionView();
        search.setIconified(false);
        search.setQuery("eli park", true);
        await("filtered", () -> !texts(page(home)).contains("Opening keynote"));
        assertTrue(texts(page(home)).contains("Java workshop"));
    }

    /** A meeting's row opens the meeting with its place and guests. */
    @Test
    public void meetingRowOpensTheMeeting() throws Exception {
        EventActivity home = schedule();
        row(home, "Meeting with Carla Souza").performClick();
        Activity meeting = next(home);
        assertEquals(MeetingSingleActivity.class, meeting.getClass());
        assertTrue(shows(meeting, "Lounge table 4"));
        assertTrue(shows(meeting, "Ana Lima"));
    }

    /**
     * Staff: a message to an activity's people starts with picking the activity among those
     * not on the sender's own schedule; the pick opens the message form for it.
     */
    @Test
    public void staffPicksAnActivityForAMessage() throws Exception {
        EventActivity home = schedule("staff@example.com", "staff123");
        row(home, "Java workshop").findViewById(R.id.leftButton).performClick();
        await("pinned", () -> "Pinned".equals(text(row(home, "Java workshop"), R.id.leftButtonText)));
        selectTab(home, "notification", NotificationsFragment.class);
        home.invalidateOptionsMenu();
        later();
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_send_message).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_send_message);
        later();
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Activity");

        Activity selector = next(home);
        assertTrue(shows(selector, "Opening keynote"));
        assertFalse(shows(selector, "Java workshop"));
        clickRow(selector.findViewById(R.id.recyclerView), "Opening keynote");
        assertTrue(selector.isFinishing());
        shadowOf(home).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), null);
        Intent message = shadowOf(home).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(1, message.getIntExtra("LECTURE", 0));
    }

    /** The itinerary shows the travel notes the organisers keep for me. */
    @Test
    public void itineraryShowsMyTravelNotes() throws Exception {
        enterEvent("ana@example.com", "ana123");
        Activity itinerary = launch(ItineraryActivity.class, new Intent());
        assertTrue(shows(itinerary, "Flight IE 210 lands at 08:40. Hotel: Harbour Inn, room 412."));
    }

    private static EventActivity schedule() throws Exception {
        return schedule("ana@example.com", "ana123");
    }

    /** Signed in, on the schedule tab once its first load is shown. */
    private static EventActivity schedule(String email, String password) throws Exception {
        EventActivity home = enterEvent(email, password);
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, "Java workshop"));
        settle(); // the tab's own reload, which redraws the pages when stored
        return home;
    }

    /** The filter bar shows once the places and tags are stored: the tab is opened again. */
    private static EventActivity filterPanel() throws Exception {
        EventActivity home = schedule();
        selectTab(home, "feed", FeedFragment.class);
        selectTab(home, "schedule", ScheduleFragment.class);
        click(home, R.id.layoutScheduleFilter);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutFilterDetails).getVisibility());
        return home;
    }

    /** The view of the schedule's current page. */
    private static View page(EventActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        throw new AssertionError("no current page");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
