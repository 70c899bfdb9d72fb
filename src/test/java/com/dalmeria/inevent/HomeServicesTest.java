package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Tracking;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The event home's background jobs: splash ads, usage tracking, the clipboard credit. */
public class HomeServicesTest extends HomeAreaTest {

    private static void ad(String id, String weight, String splash) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.files.put("ad" + id + ".png", png.toByteArray());
        JsonObject ad = new JsonObject();
        for (String[] kv : new String[][] {{"id", id}, {"eventID", "1"}, {"image", server.baseUrl() + "files/ad" + id + ".png"},
                {"link", "https://www.example.com/sponsor" + id}, {"weight", weight}, {"splash", splash}})
            ad.addProperty(kv[0], kv[1]);
        server.store.table("ads").add(ad);
    }

    /** The image loader hands its result on after a delay. */
    private static boolean adShown(Activity home) {
        idle(250);
        return startedLast(home, AdActivity.class);
    }

    /**
     * With ads on, entering the event shows its splash ad full screen (a heavier ad that
     * is no splash stays out) and tracks it; "see more" opens the sponsor's link and tracks that.
     */
    @Test
    public void splashAdShowsAndIsTracked() throws Exception {
        server.store.find("companies", "companyID", "1002").addProperty("ad", "1");
        ad("1", "1", "1");
        ad("2", "5", "0");
        EventActivity home = enter("ana@example.com", "ana123", "Tech Summit");
        waitFor("ad", () -> adShown(home));
        Activity ad = start(AdActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals(1, GlobalContents.adToShowModel.getId());
        assertNotNull(GlobalContents.adToShow);
        waitFor("ad view tracked", () -> row("tracking", "target", "passive/ad/splash") != null);
        assertEquals("1", row("tracking", "target", "passive/ad/splash").get("targetID").getAsString());
        assertEquals("1", row("tracking", "target", "passive/ad/splash").get("personID").getAsString());

        ad.findViewById(R.id.buttonSeeMore).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("https://www.example.com/sponsor1", shadowOf(ad).getNextStartedActivity().getDataString());
        Tracking.getInstance(ad).dispatch();
        waitFor("ad tap tracked", () -> row("tracking", "target", "action/ad/href") != null);
    }

    /** After a sign-out from the menu, what the next user does is tracked as theirs. */
    @Test
    public void trackingFollowsTheSignedInUser() throws Exception {
        EventActivity carla = enter("carla@example.com", "carla123", "Tech Summit");
        carla.bottomBar.getChildAt(carla.bottomBar.getChildCount() - 1).performClick();
        idle(500);
        click(carla, R.id.actionSignOut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        EventActivity ana = enter("ana@example.com", "ana123", "Tech Summit");
        ana.bottomBar.getChildAt(2).performClick();
        idle(500);
        ana.tracking.dispatch();
        waitFor("people tab tracked", () -> row("tracking", "target", "screen/people") != null);
        assertEquals("1", row("tracking", "target", "screen/people").get("personID").getAsString());
    }

    /** The feed, notifications, speakers and lodging screens record their view with the signed-in user's ID. */
    @Test
    public void screenViewsNameTheSignedInUser() throws Exception {
        EventActivity ana = enter("ana@example.com", "ana123", "Tech Summit");
        String id = String.valueOf(GlobalContents.getGlobalContents(ana).getAuthenticatedUser().getPersonID());
        for (Class<? extends Activity> screen : Arrays.asList(FeedActivity.class, NotificationsActivity.class, SpeakersActivity.class, LodgingInnerActivity.class))
            start(screen, new Intent());
        ana.tracking.dispatch();
        for (String target : new String[] {"screen/feed", "screen/notifications", "screen/speakers", "screen/lodging"})
            waitFor(target, () -> {
                synchronized (server.store) {
                    return server.store.table("tracking").stream().anyMatch(
                            t -> t.get("target").getAsString().equals(target) && t.get("targetID").getAsString().equals(id));
                }
            });
    }

    /** Of several splash ads the heaviest is shown first. */
    @Test
    public void heaviestSplashAdFirst() throws Exception {
        server.store.find("companies", "companyID", "1002").addProperty("ad", "1");
        ad("1", "1", "1");
        ad("2", "3", "1");
        EventActivity home = enter("ana@example.com", "ana123", "Tech Summit");
        waitFor("ad", () -> adShown(home));
        assertEquals(2, GlobalContents.adToShowModel.getId());
    }

    /** Text copied in the app gets the credit once; once the lock is released, the next copy too. */
    @Test
    public void copiedTextGetsTheCredit() throws Exception {
        Activity screen = start(EventInformationActivity.class, new Intent());
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("post", "See you there"));
        assertEquals("See you there - via InEvent - powered by InEvent", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        idle(1000);
        clipboard.setPrimaryClip(ClipData.newPlainText("post", "Room 2"));
        assertEquals("Room 2 - via InEvent - powered by InEvent", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
