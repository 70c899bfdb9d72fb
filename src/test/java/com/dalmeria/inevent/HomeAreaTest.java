package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.stubserver.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;

import java.net.URI;
import java.time.Duration;
import java.util.List;

/** The way into the event home that the home area's tests share. */
public abstract class HomeAreaTest extends AppTest {

    /**
     * Each test starts from the seed data, since the tests change the backend's rows; the app's
     * services already point at the port.
     */
    @Before
    public void freshBackend() throws Exception {
        server.stop();
        restart();
    }

    private static void restart() throws Exception {
        server = BackendServer.start(URI.create(System.getProperty("inevent.api.url")).getPort());
    }

    /** Signs in and enters the event of that name from the event list, as a user does. */
    static EventActivity enter(String email, String password, String event) throws Exception {
        Activity signIn = start(SignInActivity.class, new Intent());
        type(signIn, R.id.editUsername, email);
        type(signIn, R.id.editPassword, password);
        click(signIn, R.id.buttonNext);
        waitFor("sign-in", () -> shadowOf(signIn).peekNextStartedActivity() != null);
        Activity main = follow(signIn);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        waitFor("event list", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textEventName)).getText().toString().equals(event))
                row.performClick();
        }
        EventActivity home = (EventActivity) follow(main);
        settle();
        return home;
    }

    /** A row of the backend (read under its lock, as its threads write). */
    static JsonObject row(String table, String key, Object value) {
        synchronized (server.store) {
            return server.store.find(table, key, value);
        }
    }

    /** Whether the screen started last is of that class. */
    static boolean startedLast(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /** Runs what the screens post with a delay (a tab loads 200 ms after the tap). */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sets the company's tabs in the backend: "name" or "name link", titled with the name. */
    static void setTabs(List<String> names) {
        JsonArray tabs = new JsonArray();
        for (String name : names) {
            String[] parts = (name + " https://www.example.com/page").split(" ");
            JsonObject t = new JsonObject();
            t.addProperty("tab", parts[0]);
            for (String text : new String[] {"textPT", "textEN", "textES"})
                t.addProperty(text, parts[0]);
            t.addProperty("link", parts[1]);
            tabs.add(t);
        }
        server.store.find("companies", "companyID", "1002").add("tabs", tabs);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the backend stopped; a fresh one (seed data) serves what follows. */
    static void withBackendDown(Step step) throws Exception {
        server.stop();
        try {
            step.run();
        } finally {
            restart();
        }
    }
}
