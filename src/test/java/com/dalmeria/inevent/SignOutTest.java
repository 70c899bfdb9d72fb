package com.dalmeria.inevent;

import static com.dalmeria.inevent.SessionTest.app;
import static com.dalmeria.inevent.SessionTest.enter;
import static com.dalmeria.inevent.SessionTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SignOutTest extends AppTest {

    /** "sign out" in the event's menu forgets the user and the event and starts over. */
    @Test
    public void signOutFromTheMenu() throws Exception {
        signIn("ana@example.com", "ana123");
        enter(1);
        Activity main = start(MainActivity.class, new Intent());
        Activity[] event = new Activity[1];
        waitFor("event home", () -> (event[0] = SignInTest.nextOf(main)) != null);
        Activity home = event[0];
        // each page selects its own tab 200 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(home, R.id.tab_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(home, R.id.actionSignOut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertStartedOver();
    }

    /** An answer 401 (a token the backend no longer knows) signs out too. */
    @Test
    public void unauthorizedAnswerSignsOut() throws Exception {
        JsonObject stale = new JsonParser().parse(signIn("ana@example.com", "ana123").toString()).getAsJsonObject();
        stale.addProperty("tokenID", "expired");
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(new Person(stale), app());

        start(MainActivity.class, new Intent());
        waitFor("sign-out", () -> ContentHelper.getContentHelper(app()).getAuthenticatedUser(app()) == null);
        assertStartedOver();
    }

    private static void assertStartedOver() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        GlobalContents session = GlobalContents.getGlobalContents(app());
        assertNull(session.getAuthenticatedUser());
        assertNull(session.getCurrentEvent());
    }
}
