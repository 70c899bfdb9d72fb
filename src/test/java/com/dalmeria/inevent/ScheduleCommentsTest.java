package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.stubserver.Rows;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** An activity's comment forum: reading, writing, removing, and who may do which. */
public class ScheduleCommentsTest extends ScheduleAreaTest {

    /** The forum lists the comments; mine is sent, shown, and only mine can be removed. */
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

    /** The writer removes their own comment. */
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

    /** Staff may remove anyone's comment but not write (406). */
    @Test
    public void staffModeratesButCannotWrite() throws Exception {
        Activity forum = forum("staff@example.com", "staff123");
        assertEquals(View.VISIBLE, row(forum, "Great opening talk!").findViewById(R.id.removeLayout).getVisibility());
        type(forum, R.id.messageText, "Staff note");
        click(forum, R.id.sendMessage);
        await("refused", () -> "Staff members can't do this.".equals(toast()));
        assertFalse(shows(forum, "Staff note"));
    }

    /** A text under three letters is not sent. */
    @Test
    public void shortCommentIsNotSent() throws Exception {
        Activity forum = forum("ana@example.com", "ana123");
        type(forum, R.id.messageText, "ok");
        click(forum, R.id.sendMessage);
        assertEquals("The text is too short.", ((TextView) forum.findViewById(R.id.messageText)).getError().toString());
        assertNull(toast());
    }

    /** A forum longer than a page (20) loads every comment once as the list is scrolled to its end. */
    @Test
    public void longForumLoadsEachCommentOnce() throws Exception {
        List<JsonObject> added = new ArrayList<>();
        synchronized (server.store) {
            for (int i = 1; i <= 24; i++) {
                JsonObject c = new JsonObject();
                c.addProperty("commentID", String.valueOf(100 + i));
                c.addProperty("activityID", "1");
                c.addProperty("personID", "3");
                c.addProperty("text", "Earlier comment " + i);
                c.addProperty("date", String.valueOf(1000000 + i));
                added.add(c);
            }
            server.store.table("comments").addAll(added);
        }
        try {
            Activity forum = openForum(enterEvent("ana@example.com", "ana123"));
            ListView list = (ListView) forum.findViewById(R.id.listView);
            await("comments", () -> list.getCount() > 0);
            long all = Rows.of(server, "comments").stream().filter(c -> c.get("activityID").getAsString().equals("1")).count();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 5 && texts.size() < all; i++) {
                list.setSelection(list.getCount() - 1);
                settle();
                later();
                texts.clear();
                for (Comment c : ((CommentAdapter) list.getAdapter()).data)
                    texts.add(c.getText());
            }
            for (int i = 1; i <= 24; i++)
                assertEquals("Earlier comment " + i, 1, texts.stream().filter(("Earlier comment " + i)::equals).count());
            assertEquals(all, texts.size());
        } finally {
            synchronized (server.store) {
                server.store.table("comments").removeAll(added);
            }
        }
    }

    /** The Opening keynote's forum once its first comments show. */
    private static Activity forum(String email, String password) throws Exception {
        Activity forum = openForum(enterEvent(email, password));
        await("comments", () -> shows(forum, "Great opening talk!"));
        assertTrue(shows(forum, "Carla Souza"));
        return forum;
    }

    /** The Opening keynote's forum, reached from the schedule and the activity's page. */
    private static Activity openForum(EventActivity home) throws Exception {
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, "Opening keynote"));
        row(home, "Opening keynote").performClick();
        Activity lecture = next(home);
        find(lecture.getWindow().getDecorView(), "Forum").performClick();
        return next(lecture);
    }
}
