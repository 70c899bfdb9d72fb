package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

/** The event's speakers, their search and one speaker with the activities they give. */
public class ScheduleSpeakersTest extends ScheduleAreaTest {

    /** The menu's speakers list the event's speakers; the search looks at headlines too. */
    @Test
    public void speakersListAndSearch() throws Exception {
        Activity speakers = openFromMenu(enterEvent("ana@example.com", "ana123"), "Speakers");
        await("speakers", () -> shows(speakers, "Eli Park"));
        settle(); // the list stored on entering shows first; the screen's reload follows
        assertTrue(shows(speakers, "Dana Reyes"));
        assertFalse(shows(speakers, "Fay Moreau"));

        SearchView search = (SearchView) ((Toolbar) speakers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_search).getActionView();
        search.setQuery("trainer", false);
        later();
        assertTrue(shows(speakers, "Eli Park"));
        assertFalse(shows(speakers, "Dana Reyes"));
    }

    /** A speaker's page lists the activities they give (stored on entering the event); one opens the activity. */
    @Test
    public void speakerShowsTheirActivities() throws Exception {
        EventActivity home = enterEvent("ana@example.com", "ana123");
        Activity speakers = openFromMenu(home, "Speakers");
        await("speakers", () -> shows(speakers, "Dana Reyes"));
        clickRow(speakers.findViewById(R.id.listView), "Dana Reyes");
        Activity speaker = next(speakers);
        await("activities", () -> shows(speaker, "Design and code panel"));
        assertTrue(shows(speaker, "CTO at Initech"));
        assertTrue(shows(speaker, "Opening keynote"));
        assertFalse(shows(speaker, "Java workshop"));

        clickRow(speaker.findViewById(R.id.listActivities), "Opening keynote");
        Activity lecture = next(speaker);
        assertEquals(LectureActivity.class, lecture.getClass());
        assertTrue(shows(lecture, "Main hall"));
    }
}
