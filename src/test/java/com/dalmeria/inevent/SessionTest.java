package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The signed-in user and the chosen event outlive the process: stored as JSON, read back. */
public class SessionTest extends AppTest {

    @Test
    public void signedInUserIsRestoredInANewProcess() throws Exception {
        Person signedIn = signIn("staff@example.com", "staff123");
        forgetSession();

        Person user = GlobalContents.getGlobalContents(app()).getAuthenticatedUser();
        assertEquals(signedIn.getTokenID(), user.getTokenID());
        assertEquals(signedIn.getPersonID(), user.getPersonID());
        assertEquals("staff@example.com", user.getEmail());
        assertTrue(user.isStaff(app()));
    }

    @Test
    public void currentEventIsRestoredInANewProcess() throws Exception {
        signIn("ana@example.com", "ana123");
        Event chosen = enter(2);
        forgetSession();

        Event event = GlobalContents.getGlobalContents(app()).getCurrentEvent();
        assertEquals(2, event.getEventID());
        assertEquals("Design Week", event.getName());
        assertEquals(chosen.getDateBegin(), event.getDateBegin());
        assertEquals(chosen.getAddress(), event.getAddress());
    }

    /** Signs in at the backend as SignInFormFragment does and stores the user. */
    static Person signIn(String username, String password) throws Exception {
        Person user = new Person(NetworkHelper.getRetrofit(app()).create(SignInService.Calls.class)
                .signIn(username, password).execute().body().self);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }

    /** Makes the event current and stores it, as MainActivity does when it is chosen. */
    static Event enter(int eventID) throws Exception {
        GlobalContents session = GlobalContents.getGlobalContents(app());
        Event event = NetworkHelper.getRetrofit(app()).create(EventService.Calls.class)
                .get(session.getAuthenticatedUser().getTokenID(), eventID).execute().body();
        session.setCurrentEvent(event);
        session.storeCurrentEventForSession();
        return event;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a new process starts with: nothing in memory, only what was stored. */
    private static void forgetSession() throws Exception {
        for (String session : new String[] {"authenticatedUser", "currentEvent"}) {
            Field f = GlobalContents.class.getDeclaredField(session);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The texts of the shown views with that id, in screen order. */
    static List<String> texts(Activity activity, int id) {
        return texts(activity.getWindow().getDecorView(), id);
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    /** Whether a shown view of the screen reads that text (e.g. a snackbar). */
    static boolean shows(Activity activity, int text) {
        return texts(activity, 0).contains(activity.getString(text));
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && (id == 0 || v.getId() == id))
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, out);
    }
}
