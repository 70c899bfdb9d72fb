package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.LectureEditFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.List;

/** An activity's detail, its buttons, its edit and new forms, and another person's schedule. */
public class ScheduleLectureTest extends ScheduleAreaTest {

    /** A schedule row opens the activity with its place and speaker. */
    @Test
    public void scheduleRowOpensTheActivity() throws Exception {
        LectureActivity lecture = open("ana@example.com", "ana123", "Java workshop");
        List<String> shown = texts(lecture.getWindow().getDecorView());
        assertTrue(shown.contains("Room 2"));
        assertTrue(shown.contains("Eli Park"));
        assertEquals("Java workshop", session().getCurrentLecture().getName());
    }

    /** Pulling to refresh shows the activity as the server has it now. */
    @Test
    public void refreshRewritesTheStoredActivity() throws Exception {
        LectureActivity lecture = open("ana@example.com", "ana123", "Java workshop");
        Lecture stale = new Lecture(json(2, "Old name"));
        stale.saveToBD(lecture);
        lecture.onRefresh();
        await("refreshed", () -> "Java workshop".equals(stored(2).getName()));
        assertTrue(shows(lecture, "Java workshop"));
    }

    /** An activity that the server no longer has closes with result 100. */
    @Test
    public void removedActivityClosesWithResult100() throws Exception {
        enterEvent("ana@example.com", "ana123");
        new Lecture(json(99, "Gone")).saveToBD(RuntimeEnvironment.getApplication());
        LectureActivity lecture = launch(LectureActivity.class, new Intent().putExtra("lectureID", 99));
        lecture.onRefresh();
        await("closed", lecture::isFinishing);
        assertEquals(100, shadowOf(lecture).getResultCode());
    }

    /** The detail's forum button opens the activity's comments. */
    @Test
    public void forumButtonOpensTheComments() throws Exception {
        LectureActivity lecture = open("ana@example.com", "ana123", "Opening keynote");
        find(lecture.getWindow().getDecorView(), "Forum").performClick();
        Activity forum = next(lecture);
        assertEquals(LectureCommentsActivity.class, forum.getClass());
        assertEquals(1, session().getCurrentLecture().getActivityID());
    }

    /** Staff: the edit button opens the form filled in, which saves a new place. */
    @Test
    public void staffMovesAnActivity() throws Exception {
        LectureActivity lecture = open("staff@example.com", "staff123", "Opening keynote");
        find(lecture.getWindow().getDecorView(), "Edit activity").performClick();
        LectureActivity edit = (LectureActivity) next(lecture);
        assertTrue(edit.currentFragment instanceof LectureEditFragment);
        assertTrue(shows(edit, "Main hall"));
        type(edit, R.id.editPlace, "Garden stage");
        click(edit, R.id.buttonSubmit);
        await("saved", edit::isFinishing);
        assertEquals("Garden stage", stored(1).getPlaceName());
        assertEquals("Opening keynote", stored(1).getName());
    }

    /** Staff: the new-activity form creates an activity of the event. */
    @Test
    public void staffCreatesAnActivity() throws Exception {
        enterEvent("staff@example.com", "staff123");
        Activity form = launch(LectureNewActivity.class, new Intent());
        type(form, R.id.editName, "Closing talk");
        type(form, R.id.editPlace, "Main hall");
        type(form, R.id.dateBegin, "2030-05-01 17:00");
        type(form, R.id.dateEnd, "2030-05-01 18:00");
        click(form, R.id.buttonSubmit);
        await("saved", form::isFinishing);
        Lecture created = ContentHelper.getDbHelper(form).getLectureDao().queryForEq("name", "Closing talk").get(0);
        assertEquals(1, created.getPlaceID());
        assertEquals(1903885200000L, created.getDateBeginTS());
    }

    /** An end before the begin is refused and the form stays open. */
    @Test
    public void activityEndingBeforeItBeginsIsRefused() throws Exception {
        enterEvent("staff@example.com", "staff123");
        Activity form = launch(LectureNewActivity.class, new Intent());
        type(form, R.id.editName, "Backwards");
        type(form, R.id.dateBegin, "2030-05-01 18:00");
        type(form, R.id.dateEnd, "2030-05-01 17:00");
        click(form, R.id.buttonSubmit);
        await("answer", () -> toast() != null);
        assertFalse(form.isFinishing());
        assertTrue(ContentHelper.getDbHelper(form).getLectureDao().queryForEq("name", "Backwards").isEmpty());
    }

    /** A person's profile, opened from the people tab, opens their schedule: what they joined. */
    @Test
    public void personScheduleListsWhatTheyJoined() throws Exception {
        EventActivity home = enterEvent("ana@example.com", "ana123");
        NetworkingFragment networking = selectTab(home, "networking", NetworkingFragment.class);
        View people = null;
        for (Fragment page : networking.getChildFragmentManager().getFragments())
            if (page instanceof NetworkingPeopleFragment)
                people = page.getView();
        View list = people;
        await("people", () -> shows(home, "Carla Souza") && find(list, "Carla Souza") != null);
        clickRow(list, "Carla Souza");
        Activity person = next(home);
        await("profile", () -> person.findViewById(R.id.actionSchedule) != null);
        click(person, R.id.actionSchedule);
        Activity schedule = next(person);
        assertEquals("Carla Souza", ((PersonScheduleActivity) schedule).getSupportActionBar().getTitle());
        await("activities", () -> shows(schedule, "Design and code panel"));
        assertTrue(shows(schedule, "Opening keynote"));
        assertFalse(shows(schedule, "Java workshop"));
    }

    /** Signs in and opens the activity from its schedule row. */
    private static LectureActivity open(String email, String password, String name) throws Exception {
        EventActivity home = enterEvent(email, password);
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, name));
        row(home, name).performClick();
        return (LectureActivity) next(home);
    }

    private static Lecture stored(int activityID) {
        try {
            return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getLectureDao().queryForId(activityID);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject json(int id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("activityID", id);
        o.addProperty("eventID", 1);
        o.addProperty("name", name);
        o.addProperty("dateBegin", "1900000000");
        o.addProperty("dateEnd", "1900003600");
        return o;
    }
}
