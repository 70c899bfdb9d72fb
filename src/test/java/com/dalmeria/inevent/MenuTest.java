package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.TimeZone;

public class MenuTest extends HomeAreaTest {

    /** Enters the seeded event and opens the Menu tab. */
    private static EventActivity menu(String email, String password) throws Exception {
        EventActivity home = enter(email, password, "Tech Summit");
        home.bottomBar.getChildAt(home.bottomBar.getChildCount() - 1).performClick();
        idle(500);
        settle();
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The menu's event row opens the event's information: name and place. */
    @Test
    public void eventInformationShowsTheEvent() throws Exception {
        EventActivity home = menu("ana@example.com", "ana123");
        ListView list = (ListView) home.findViewById(R.id.menuListView);
        assertEquals(Tab.Type.EVENT, ((Tab) list.getAdapter().getItem(0)).type);
        list.performItemClick(null, 0, 0);

        Activity info = follow(home);
        assertEquals(EventInformationActivity.class, info.getClass());
        assertEquals("Tech Summit", text(info, R.id.textEventName));
        assertEquals("Main Street 100, Springfield", text(info, R.id.textEventPlace));
    }

    /** The company's links are listed in the menu; a tap opens the link in a browser. */
    @Test
    public void companyLinksOpenInTheBrowser() throws Exception {
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(site, browser);

        EventActivity home = menu("ana@example.com", "ana123");
        RecyclerView links = (RecyclerView) home.findViewById(R.id.recyclerLink);
        waitFor("links", () -> links.getChildCount() == 2);
        assertEquals("Company website", ((TextView) links.getChildAt(0).findViewById(R.id.stringLink)).getText().toString());
        links.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.example.com/", next.getDataString());
    }

    /** "My code" shows the user's QR code full screen; the event's refresh of the person does not. */
    @Test
    public void myCodeShowsTheQrCode() throws Exception {
        EventActivity home = menu("ana@example.com", "ana123");
        while (shadowOf(home).getNextStartedActivity() != null)
            ;
        GlobalContents session = GlobalContents.getGlobalContents(home);
        session.getAuthenticatedUser().refresh(session.getCurrentEvent(), home);
        settle();
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.actionMyCode).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("QR000001", next.getStringExtra("photoUrl"));
        assertTrue(next.getBooleanExtra("forQrCode", false));
    }

    /** A link tab shows its page; back first closes a full-screen video, then walks the page history. */
    @Test
    public void webLinkTabGoesBackInsideThePage() throws Exception {
        setTabs(Arrays.asList("link", "feed"));
        EventActivity home = enter("ana@example.com", "ana123", "Tech Summit");
        WebLinkFragment page = (WebLinkFragment) home.currentFragment;
        assertEquals("link", home.getSupportActionBar().getTitle());
        assertEquals("https://www.example.com/page", shadowOf(page.webview).getLastLoadedUrl());

        // The user followed a link inside the page.
        shadowOf(page.webview).pushEntryToHistory("https://www.example.com/page");
        shadowOf(page.webview).pushEntryToHistory("https://www.example.com/next");
        boolean[] closed = {false};
        page.webChromeFullScreenClient.onShowCustomView(new View(home), () -> closed[0] = true);
        home.onBackPressed();
        assertTrue(closed[0]);
        assertEquals("https://www.example.com/next", page.webview.getUrl());
        home.onBackPressed();
        assertEquals("https://www.example.com/page", page.webview.getUrl());
        assertSame(page, home.currentFragment);
    }

    /** A lecture starting now (stored on entering the event) takes a question from the menu's quick actions. */
    @Test
    public void quickQuestionForALectureHappeningNow() throws Exception {
        JsonObject now = server.store.find("activities", "activityID", "1").deepCopy();
        now.addProperty("activityID", "5");
        now.addProperty("name", "Happening now");
        // Ten minutes from now, on the clock of the event (the app keeps wall-clock times as UTC).
        long wallClock = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        now.addProperty("dateBegin", String.valueOf(wallClock / 1000 + 600));
        server.store.table("activities").add(now);
        EventActivity home = enter("ana@example.com", "ana123", "Tech Summit");
        waitFor("schedule stored", () -> stored(home, 5));
        home.bottomBar.getChildAt(home.bottomBar.getChildCount() - 1).performClick();
        idle(500);

        GridView actions = ((MenuFragment) home.currentFragment).gridView;
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutQuickActions).getVisibility());
        actions.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lectures = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(1, lectures.getAdapter().getCount());
        lectures.performItemClick(null, 0, 0);
        ((TextView) dialog.findViewById(R.id.editQuestion)).setText("Slides online?");
        dialog.findViewById(R.id.positive_button).performClick();

        waitFor("question", () -> row("questions", "text", "Slides online?") != null);
        assertEquals("5", row("questions", "text", "Slides online?").get("activityID").getAsString());
    }

    private static boolean stored(Activity a, int lectureID) {
        try {
            return ContentHelper.getDbHelper(a).getLectureDao().queryForId(lectureID) != null;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Without a stored QR code the person is fetched again, then the code is shown. */
    @Test
    public void myCodeIsFetchedWhenNotStored() throws Exception {
        JsonObject ana = server.store.find("people", "personID", "1");
        ana.addProperty("qrCode", "");
        EventActivity home = menu("ana@example.com", "ana123");
        ana.addProperty("qrCode", "QR000001");
        while (shadowOf(home).getNextStartedActivity() != null)
            ;

        home.findViewById(R.id.actionMyCode).performClick();
        waitFor("QR code", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("QR000001", shadowOf(home).getNextStartedActivity().getStringExtra("photoUrl"));
    }

    /**
     * The links are stored as the backend lists them (a link it dropped is deleted), and
     * without the backend the menu shows the stored ones.
     */
    @Test
    public void companyLinksStayStoredForOfflineUse() throws Exception {
        EventActivity home = menu("ana@example.com", "ana123");
        waitFor("links stored", () -> links(home) == 2);
        server.store.table("links").remove(1);
        reopenMenu(home);
        waitFor("dropped link deleted", () -> links(home) == 1);

        withBackendDown(() -> {
            reopenMenu(home);
            RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerLink);
            waitFor("stored links", () -> list.getChildCount() == 1);
            assertEquals("Company website", ((TextView) list.getChildAt(0).findViewById(R.id.stringLink)).getText().toString());
        });
    }

    private static long links(Activity a) {
        try {
            return ContentHelper.getDbHelper(a).getLinkDao().countOf();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static void reopenMenu(EventActivity home) {
        home.bottomBar.getChildAt(0).performClick();
        idle(500);
        home.bottomBar.getChildAt(home.bottomBar.getChildCount() - 1).performClick();
        idle(500);
    }

    /** The menu's voucher row shows the ticket; offline, the ticket stored with the user. */
    @Test
    public void voucherShowsTheTicketAlsoOffline() throws Exception {
        setTabs(Arrays.asList("feed", "schedule", "networking", "notification", "voucher"));
        EventActivity home = menu("ana@example.com", "ana123");
        ListView list = (ListView) home.findViewById(R.id.menuListView);
        list.performItemClick(null, 0, 0);
        Intent voucher = shadowOf(home).getNextStartedActivity();
        Activity online = start(VoucherActivity.class, voucher);
        waitFor("ticket", () -> ticket(online) != null);
        assertEquals("Full pass", ticket(online));

        withBackendDown(() -> {
            Activity offline = start(VoucherActivity.class, voucher);
            waitFor("stored ticket", () -> ticket(offline) != null);
            assertEquals("Full pass", ticket(offline));
        });
    }

    private static String ticket(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        if (list.getChildCount() == 0)
            return null;
        return ((TextView) list.getChildAt(0).findViewById(R.id.ticketName)).getText().toString();
    }

    /** Clearing a badge (the legacy drawer's row tap) zeroes it here and at the backend. */
    @Test
    public void clearingABadgeZeroesItsCount() throws Exception {
        JsonObject badge = new JsonObject();
        for (String[] kv : new String[][] {{"personBadgeID", "7"}, {"personID", "1"}, {"eventID", "1"}, {"target", "flow"}, {"count", "3"}})
            badge.addProperty(kv[0], kv[1]);
        server.store.table("badges").add(badge);
        EventActivity home = enter("ana@example.com", "ana123", "Tech Summit");
        waitFor("badges", () -> home.badgeFlow.getCount() == 3);

        home.badgeFlow.clear(GlobalContents.getGlobalContents(home).getAuthenticatedUser(), home);
        waitFor("cleared at the backend", () -> row("badges", "count", "0") != null);
        assertEquals(0, ContentHelper.getDbHelper(home).getBadgeDao().queryForId(7).getCount());
    }
}
