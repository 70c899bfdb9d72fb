package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The event's sponsors by category and one sponsor's page. */
public class ScheduleSponsorsTest extends ScheduleAreaTest {

    /** The menu's sponsors come grouped by category, in the categories' order, others last. */
    @Test
    public void sponsorsByCategory() throws Exception {
        Activity sponsors = openFromMenu(enterEvent("ana@example.com", "ana123"), "Sponsors");
        await("sponsors", () -> shows(sponsors, "Springfield Coffee"));
        List<String> shown = texts(sponsors.findViewById(R.id.container));
        List<String> order = Arrays.asList("Gold", "Initech", "Silver", "Globex", "Others", "Springfield Coffee");
        int last = -1;
        for (String text : order) {
            assertTrue(text + " in " + shown, shown.indexOf(text) > last);
            last = shown.indexOf(text);
        }
    }

    /** A sponsor's page shows its contacts, bio, tags and activities; an activity opens. */
    @Test
    public void sponsorPageShowsContactsAndActivities() throws Exception {
        EventActivity home = enterEvent("ana@example.com", "ana123");
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, "Opening keynote"));
        Activity sponsor = sponsor(home, "Initech");
        assertTrue(shows(sponsor, "555-0199"));
        assertTrue(texts(sponsor.getWindow().getDecorView()).contains("Software for events of every size.\n\n"));
        assertTrue(shows(sponsor, "JAVA DEVELOPERS"));

        click(sponsor, R.id.actionOpenWebsite);
        Intent site = shadowOf(sponsor).getNextStartedActivity();
        assertEquals("http://www.initech.example", site.getDataString());

        clickRow(sponsor.findViewById(R.id.listActivities), "Opening keynote");
        assertEquals(LectureActivity.class, next(sponsor).getClass());
    }

    /** What a sponsor lacks is not offered: no website, no phone, no bio, no activities. */
    @Test
    public void sponsorWithoutDetailsHidesThem() throws Exception {
        Activity sponsor = sponsor(enterEvent("ana@example.com", "ana123"), "Globex");
        assertTrue(shows(sponsor, "contact@globex.example"));
        for (int id : new int[]{R.id.actionOpenWebsite, R.id.actionCall, R.id.layoutBio, R.id.layoutActivities, R.id.superLayoutTags})
            assertEquals(View.GONE, sponsor.findViewById(id).getVisibility());
    }

    private static Activity sponsor(EventActivity home, String name) throws Exception {
        Activity sponsors = openFromMenu(home, "Sponsors");
        await("sponsors", () -> shows(sponsors, name));
        clickRow(sponsors.findViewById(R.id.container), name);
        return next(sponsors);
    }
}
