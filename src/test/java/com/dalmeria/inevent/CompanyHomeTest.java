package com.dalmeria.inevent;

import static com.dalmeria.inevent.SignInWaysTest.row;
import static com.dalmeria.inevent.SignInWaysTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

/** The company's home without an event: demo overlay, feed, profile, leaving an event, about us. */
public class CompanyHomeTest extends AppTest {

    /** The first visit shows the overlay over the search box; "I got it" closes it; never again. */
    @Test
    public void demoOverlayOnTheFirstVisit() throws Exception {
        Activity home = home();
        Intent demo = shadowOf(home).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        DemoActivity overlay = start(DemoActivity.class, demo);
        assertEquals(demo.getIntExtra("searchY", -1) - 20, overlay.findViewById(R.id.search).getY(), 0.1);
        click(overlay, R.id.buttonIGotIt);
        assertTrue(overlay.isFinishing());

        Activity again = start(MainActivity.class, new Intent());
        waitFor("the list", () -> ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** The home's other tabs show the company feed and the user's profile. */
    @Test
    public void companyFeedAndProfile() throws Exception {
        Activity home = home();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tablayout);
        tabs.getTabAt(1).select();
        waitFor("company feed", () -> shows(home.findViewById(R.id.container), "Design Week opens its doors at Harbour Hall soon."));
        assertTrue(home.findViewById(R.id.layoutContent).getVisibility() == View.GONE);

        tabs.getTabAt(2).select();
        waitFor("profile", () -> shows(home.findViewById(R.id.container), "Ana Lima"));
    }

    /** "search events" in the event's menu leaves the event for the company's list. */
    @Test
    public void backToTheEventList() throws Exception {
        Activity event = menuOfAnEvent(home());
        click(event, R.id.actionSearchEvents);

        assertTrue(event.isFinishing());
        Activity list = follow(event);
        assertEquals(MainActivity.class, list.getClass());
        waitFor("the list", () -> ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        assertFalse(list.isFinishing());
        assertNull(GlobalContents.getGlobalContents(list).getCurrentEvent());
    }

    /** An event whose access ended yesterday sends the user back to the list. */
    @Test
    public void accessEndedLeavesTheEvent() throws Exception {
        JsonObject first = row("events", "eventID", "3");
        String accessEnd = first.get("accessEnd").getAsString();
        first.addProperty("accessEnd", String.valueOf(LocalDate.now(ZoneOffset.UTC).minusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond()));
        try {
            Activity event = enterFirstEvent(home());
            waitFor("leaving", event::isFinishing);
            assertEquals(MainActivity.class, follow(event).getClass());
            assertNull(GlobalContents.getGlobalContents(event).getCurrentEvent());
        } finally {
            first.addProperty("accessEnd", accessEnd);
        }
    }

    /** "About us" in the menu sends the user's message to the organiser. */
    @Test
    public void messageToTheOrganiser() throws Exception {
        Activity event = menuOfAnEvent(home());
        click(event, R.id.actionAboutUs);
        Activity about = follow(event);
        assertEquals(AboutUsActivity.class, about.getClass());

        long now = SystemClock.uptimeMillis();
        about.findViewById(R.id.sendFeedback).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editComment)).setText("Please add more coffee breaks");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("thanks", () -> about.getString(R.string.toastThanksFeedback).equals(toast()));
        assertEquals("Please add more coffee breaks", row("messages", "personID", "1").get("message").getAsString());
    }

    /** An event's Eventbrite ticket page; reaching its order confirmation counts as bought. */
    @Test
    public void eventbriteTicket() throws Exception {
        JsonObject design = row("events", "eventID", "2");
        design.addProperty("ticketURL", "https://www.eventbrite.com/e/design-week-555");
        design.addProperty("ebEventID", "555");
        home();
        Activity shop = start(EventbriteActivity.class, new Intent().putExtra("eventID", 2).putExtra("type", "ticket"));
        WebView web = (WebView) shop.findViewById(R.id.webview);
        assertEquals("https://www.eventbrite.com/e/design-week-555", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.eventbrite.com/orderconfirmation/555");
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
    }

    /** Connecting an Eventbrite account hands back the code of the authorisation redirect. */
    @Test
    public void eventbriteAccount() throws Exception {
        home();
        Activity auth = start(EventbriteActivity.class, new Intent().putExtra("eventID", 1).putExtra("type", "auth"));
        WebView web = (WebView) auth.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://tickets.example/eventbrite?code=abc123");
        assertEquals("abc123", shadowOf(auth).getResultIntent().getStringExtra("code"));

        Activity unknown = start(EventbriteActivity.class, new Intent().putExtra("eventID", 99).putExtra("type", "ticket"));
        assertTrue(unknown.isFinishing());
    }

    /** Enters the first event of the list and opens its "Menu" tab. */
    private static Activity menuOfAnEvent(Activity home) throws Exception {
        Activity event = enterFirstEvent(home);
        // each page selects its own tab 200 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(event, R.id.tab_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        return event;
    }

    private static Activity enterFirstEvent(Activity home) throws Exception {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity event = follow(home);
        assertEquals(EventActivity.class, event.getClass());
        return event;
    }

    /** Ana signed in, at the company's event list. */
    private static Activity home() throws Exception {
        SessionTest.signIn("ana@example.com", "ana123");
        Activity home = start(MainActivity.class, new Intent());
        waitFor("the list", () -> ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return home;
    }

    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof RecyclerView)
            layOut(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }
}
