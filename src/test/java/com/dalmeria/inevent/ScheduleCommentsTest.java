package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.Test;

/** An activity's comment forum: reading, writing, removing, and who may do which. */
public class ScheduleCommentsTest extends ScheduleAreaTest {

    /** Q5: the forum lists the comments; mine is sent, shown, and only mine can be removed. */
    @Test
    public void forumShowsAndSendsComments() throws Exception {
        Activity forum = forum("ana@example.com", "ana123");
        type(forum, R.id.messageText, "Looking forward to the slides");
        click(forum, R.id.sendMessage);
        await("sent", () -> shows(forum, "Looking forward to the slides"));
        assertEquals("Comment sent.", toast());
        assertEquals(View.VISIBLE, row(forum, "Looking forward to the slides").findViewById(R.id.removeLayout).getVisibility());
        assertEquals(View.GONE, row(forum, "Great opening talk!").findViewById(R.id.removeLayout).getVisibility());
    }

    /** Q5: the writer removes their own comment. */
    @Test
    public void writerRemovesTheirComment() throws Exception {
        Activity forum = forum("ana@example.com", "ana123");
        type(forum, R.id.messageText, "A comment to take back");
        click(forum, R.id.sendMessage);
        await("sent", () -> shows(forum, "A comment to take back"));
        row(forum, "A comment to take back").findViewById(R.id.remove).performClick();
        await("removed", () -> !shows(forum, "A comment to take back"));
        assertEquals("Comment deleted.", toast());
    }

    /** Q5: staff may remove anyone's comment but not write (406). */
    @Test
    public void staffModeratesButCannotWrite() throws Exception {
        Activity forum = forum("staff@example.com", "staff123");
        assertEquals(View.VISIBLE, row(forum, "Great opening talk!").findViewById(R.id.removeLayout).getVisibility());
        type(forum, R.id.messageText, "Staff note");
        click(forum, R.id.sendMessage);
        await("refused", () -> "Staff members can't do this.".equals(toast()));
        assertFalse(shows(forum, "Staff note"));
    }

    /** Q5: a text under three letters is not sent. */
    @Test
    public void shortCommentIsNotSent() throws Exception {
        Activity forum = forum("ana@example.com", "ana123");
        type(forum, R.id.messageText, "ok");
        click(forum, R.id.sendMessage);
        assertEquals("The text is too short.", ((TextView) forum.findViewById(R.id.messageText)).getError().toString());
        assertNull(toast());
    }

    /** The Opening keynote's forum, reached from the schedule and the activity's page. */
    private static Activity forum(String email, String password) throws Exception {
        EventActivity home = enterEvent(email, password);
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, "Opening keynote"));
        row(home, "Opening keynote").performClick();
        Activity lecture = next(home);
        find(lecture.getWindow().getDecorView(), "Forum").performClick();
        Activity forum = next(lecture);
        await("comments", () -> shows(forum, "Great opening talk!"));
        assertTrue(shows(forum, "Carla Souza"));
        return forum;
    }
}
