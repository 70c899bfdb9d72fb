package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Comments and likes of a post: FeedCommentActivity, FeedLikesActivity and their adapters. */
public class FeedCommentTest extends AppTest {

    @Before
    public void seed() throws Exception {
        FeedSession.freshBackend();
    }

    /** The post's comments list under it; a comment of three characters or more is added and counted. */
    @Test
    public void commentIsAddedToThePost() throws Exception {
        Person ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        Activity comments = openComments();
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.listComments);
        assertEquals("Me! Row five, next to the window.", text(list, 1, R.id.commentText));
        TextView input = (TextView) ((View) comments.findViewById(R.id.sendComment).getParent()).findViewById(R.id.commentText);
        input.setText("Hi");
        FeedSession.touch(comments.findViewById(R.id.sendComment));
        assertNotNull(input.getError());
        input.setText("Row three, waving!");
        FeedSession.touch(comments.findViewById(R.id.sendComment));
        waitFor("comment", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Row three, waving!", text(list, 3, R.id.commentText));
        assertEquals("3", FeedSession.get("feed.get&feedID=2&tokenID=" + ana.getTokenID()).get("comments").getAsString());
        assertEquals(3, ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getFeedDao().queryForId(2).getComments());
    }

    /** Only the author of a comment, or staff, may remove it; others may report it. */
    @Test
    public void onlyAuthorOrStaffRemoveAComment() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        Activity attendee = openComments();
        RecyclerView list = (RecyclerView) attendee.findViewById(R.id.listComments);
        FeedSession.touch(FeedTest.row(list, 1).findViewById(R.id.options));
        assertEquals("action_report", FeedSession.menu());
        FeedSession.choose(R.id.action_report);
        waitFor("reported", () -> SessionTest.shows(attendee, R.string.alert_msg_report));

        Person staff = FeedSession.signIn("staff@example.com", "staff123", 1);
        RecyclerView staffList = (RecyclerView) openComments().findViewById(R.id.listComments);
        FeedSession.touch(FeedTest.row(staffList, 1).findViewById(R.id.options));
        FeedSession.choose(R.id.action_remove);
        waitFor("removed", () -> staffList.getAdapter().getItemCount() == 2);
        assertEquals("Welcome, everyone!", text(staffList, 1, R.id.commentText));
        assertEquals(1, FeedSession.list("feed.comment.find&feedID=2&tokenID=" + staff.getTokenID(), null).size());
    }

    /** The likes line of a post lists who liked it; a name opens the profile, the button a chat. */
    @Test
    public void likersOpenTheirProfileOrAChat() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        Activity comments = openComments();
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.listComments);
        TextView likesText = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtLikesText);
        assertEquals("Bruno Costa, Carla Souza like this", likesText.getText().toString());
        FeedSession.touch(likesText);
        Activity likes = follow(comments);
        RecyclerView likers = (RecyclerView) likes.findViewById(R.id.listLikes);
        waitFor("likers", () -> likers.getAdapter().getItemCount() == 2);
        View carla = FeedTest.row(likers, 1);
        FeedSession.touch(carla.findViewById(R.id.name));
        Intent profile = shadowOf(likes).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("personID", -1));
        carla.findViewById(R.id.chat).performClick();
        Intent chat = shadowOf(likes).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("personID", -1));
    }

    /** Opens the feed and the comments of Ana's post "Great opening keynote" (feedID 2). */
    private Activity openComments() throws Exception {
        FeedActivity feed = start(FeedActivity.class, new Intent());
        RecyclerView posts = FeedTest.list(feed);
        int post = 0;
        while (((FeedAdapter) posts.getAdapter()).getItem(post).getFeedID() != 2)
            post++;
        FeedSession.touch(FeedTest.row(posts, post).findViewById(R.id.comment));
        Activity comments = follow(feed);
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.listComments);
        waitFor("comments", () -> list.getAdapter().getItemCount() == 3);
        // the list asks for its next page once it shows
        FeedTest.row(list, 0);
        settle();
        return comments;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) FeedTest.row(list, position).findViewById(id)).getText().toString();
    }
}
