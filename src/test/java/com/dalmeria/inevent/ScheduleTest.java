package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.Test;

import java.util.List;

/** The schedule tab: days, my meetings, the personal calendar, pinning and the filters. */
public class ScheduleTest extends ScheduleAreaTest {

    /** C1: the tab opens on today's page of the event with its activities and my meetings. */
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

    /** C1: the button switches to my own calendar, which keeps only what I pinned. */
    @Test
    public void personalCalendarKeepsOnlyPinnedActivities() throws Exception {
        EventActivity home = schedule();
        home.fabWheel.performClick();
        later();
        List<String> today = texts(page(home));
        assertTrue(today.contains("Opening keynote"));
        assertFalse(today.contains("Java workshop"));
    }

    /** C2: the pin button puts tomorrow's panel on my schedule. */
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

    /** C1: the place filter keeps the activities of the chosen place. */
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

    /** C1: the tag filter keeps the activities with a chosen tag. */
    @Test
    public void tagFilterKeepsTaggedActivities() throws Exception {
        EventActivity home = filterPanel();
        find(home.getWindow().getDecorView(), "KEYNOTE").performClick();
        click(home, R.id.showResult);
        List<String> today = texts(page(home));
        assertTrue(today.contains("Opening keynote"));
        assertFalse(today.contains("Java workshop"));
    }

    /** C1: the search box keeps the activities whose speaker, place or name matches. */
    @Test
    public void searchMatchesSpeakers() throws Exception {
        EventActivity home = schedule();
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_filter).getActionView();
        search.setIconified(false);
        search.setQuery("eli park", true);
        await("filtered", () -> !texts(page(home)).contains("Opening keynote"));
        assertTrue(texts(page(home)).contains("Java workshop"));
    }

    /** Signed in as Ana, on the schedule tab once its first load is shown. */
    private static EventActivity schedule() throws Exception {
        EventActivity home = enterEvent("ana@example.com", "ana123");
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, "Java workshop"));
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
