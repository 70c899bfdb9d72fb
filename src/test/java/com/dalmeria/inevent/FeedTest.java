package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The feed: FeedActivity, FeedFragment, FeedAdapter, FeedService, Feed. */
public class FeedTest extends AppTest {

    @Before
    public void seed() throws Exception {
        FeedSession.freshBackend();
    }

    static final String WELCOME = "Welcome to Tech Summit! Registration opens at 8:30 in the main hall.";
    static final String KEYNOTE = "Great opening keynote. Who else is here?";
    static final String SLIDES = "The slides of my UX talk are online.";
    static final String QUIET = "Is there a quiet room for calls?";
    static final String SAVE_THE_DATE = "Design Week opens its doors at Harbour Hall soon.";

    /** The event's approved posts and the company's, pinned first then newest, kept for offline use. */
    @Test
    public void eventFeedListsApprovedPostsPinnedFirst() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        RecyclerView list = openFeed();
        assertEquals(List.of(WELCOME, SLIDES, KEYNOTE, SAVE_THE_DATE), texts(list));
        waitFor("posts stored", () -> stored() == 4);
    }

    /** Offline: without the backend the stored posts show, and stay stored for the next time. */
    @Test
    public void storedFeedShowsWhenTheBackendIsUnreachable() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 1);
        openFeed();
        waitFor("posts stored", () -> stored() == 4);
        String url = System.getProperty("inevent.api.url");
        System.setProperty("inevent.api.url", "http://127.0.0.1:1/api/");
        try {
            FeedActivity again = start(FeedActivity.class, new Intent());
            RecyclerView list = (RecyclerView) again.findViewById(R.id.recyclerView);
            waitFor("stored posts", () -> list.getAdapter().getItemCount() == 4);
            assertEquals(WELCOME, texts(list).get(0));
            settle();
            assertEquals("posts still stored after the offline visit", 4, stored());
        } finally {
            System.setProperty("inevent.api.url", url);
        }
    }

    /** Without an event: the company's posts, which take no likes or comments. */
    @Test
    public void companyFeedWithoutAnEvent() throws Exception {
        FeedSession.signIn("ana@example.com", "ana123", 0);
        RecyclerView list = openFeed();
        assertEquals(List.of(SAVE_THE_DATE), texts(list));
        View row = row(list, 0);
        assertEquals(View.GONE, row.findViewById(R.id.like).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.comment).getVisibility());
    }

    /** An answer 401 (the session ended elsewhere) signs the user out and restarts the app. */
    @Test
    public void expiredSessionSignsOut() throws Exception {
        Person ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        ana.setTokenID("expired");
        start(FeedActivity.class, new Intent());
        waitFor("restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser());
    }

    /** Like: the heart and the count follow the backend's answer. */
    @Test
    public void likeTogglesOnThePost() throws Exception {
        Person ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        View row = row(openFeed(), 1);
        TextView like = (TextView) row.findViewById(R.id.like), count = (TextView) row.findViewById(R.id.txtLikeCount);
        assertEquals("1", count.getText().toString());
        FeedSession.touch(like);
        waitFor("unliked", () -> count.getText().toString().equals("0"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.md_favorite_outline), like.getText().toString());
        assertEquals("0", FeedSession.get("feed.get&feedID=3&tokenID=" + ana.getTokenID()).get("liked").getAsString());
    }

    /** A post without a picture is offered as text to the messaging apps, and counted as shared. */
    @Test
    public void shareOffersTheLinkToMessagingApps() throws Exception {
        Person ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), whatsApp);
        FeedActivity feed = start(FeedActivity.class, new Intent());
        View row = row(list(feed), 1);
        FeedSession.touch(row.findViewById(R.id.share));
        Intent chosen = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", chosen.getPackage());
        assertEquals("#techsummit https://example.com/ux-talk", chosen.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", ((TextView) row.findViewById(R.id.txtShareCount)).getText().toString());
        waitFor("shared", () -> FeedSession.get("feed.get&feedID=3&tokenID=" + ana.getTokenID()).get("shares").getAsString().equals("1"));
    }

    /** Only one's own posts have options; removing one takes it from the feed. */
    @Test
    public void authorRemovesOwnPost() throws Exception {
        Person ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        RecyclerView list = openFeed();
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.buttonFeedOptions).getVisibility());
        row(list, 2).findViewById(R.id.buttonFeedOptions).performClick();
        assertEquals("action_remove action_report", FeedSession.menu());
        FeedSession.choose(R.id.action_remove);
        FeedSession.confirm();
        waitFor("removed", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of(WELCOME, SLIDES, SAVE_THE_DATE), texts(list));
        assertEquals(3, FeedSession.list("feed.find&eventID=1&tokenID=" + ana.getTokenID(), null).size());
    }

    /** A reported post leaves the reporter's feed. */
    @Test
    public void reportedPostLeavesTheFeed() throws Exception {
        Person staff = FeedSession.signIn("staff@example.com", "staff123", 1);
        RecyclerView list = openFeed();
        row(list, 2).findViewById(R.id.buttonFeedOptions).performClick();
        FeedSession.choose(R.id.action_report);
        FeedSession.confirm();
        waitFor("reported", () -> !texts(list).contains(SLIDES) && list.getAdapter().getItemCount() == 4);
        for (JsonElement post : FeedSession.list("feed.find&eventID=1&selection=all&tokenID=" + staff.getTokenID(), null))
            assertTrue(!post.getAsJsonObject().get("text").getAsString().equals(SLIDES));
    }

    /** Staff: posts waiting for approval show; staff approve, pin and disapprove them. */
    @Test
    public void staffApprovePinAndDisapprovePosts() throws Exception {
        Person staff = FeedSession.signIn("staff@example.com", "staff123", 1);
        RecyclerView list = openFeed();
        assertEquals(List.of(WELCOME, QUIET, SLIDES, KEYNOTE, SAVE_THE_DATE), texts(list));
        View waiting = row(list, 1);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.waitingForApproval).getVisibility());
        waiting.findViewById(R.id.buttonAction).performClick();
        waitFor("approved", () -> FeedSession.get("feed.get&feedID=4&tokenID=" + staff.getTokenID()).get("approved").getAsString().equals("1"));

        row(list, 1).findViewById(R.id.buttonFeedOptions).performClick();
        FeedSession.choose(R.id.action_pin);
        FeedSession.confirm();
        waitFor("pinned first", () -> texts(list).get(0).equals(QUIET));

        row(list, 2).findViewById(R.id.buttonFeedOptions).performClick();
        FeedSession.choose(R.id.action_disapprove);
        FeedSession.confirm();
        waitFor("disapproved", () -> FeedSession.get("feed.get&feedID=3&tokenID=" + staff.getTokenID()).get("approved").getAsString().equals("0"));
    }

    private RecyclerView openFeed() {
        return list(start(FeedActivity.class, new Intent()));
    }

    static RecyclerView list(FeedActivity feed) {
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recyclerView);
        waitFor("posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        settle();
        return list;
    }

    static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((FeedAdapter) list.getAdapter()).getItem(i).getText());
        return texts;
    }

    /** The row of a position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static long stored() {
        try {
            return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getFeedDao().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
