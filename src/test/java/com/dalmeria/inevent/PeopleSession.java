package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The state that signing in, the launcher's company-tool load and picking an event leave behind
 * (SessionTest's joins), and ways to read and touch the people screens.
 */
final class PeopleSession {

    static Person signIn(String email, String password, int eventID) throws Exception {
        Person user = SessionTest.signIn(email, password);
        GlobalContents.getGlobalContents(SessionTest.app()).setAuthenticatedUser(user);
        EventBus.getDefault().post(new CompanyService.LoadCompanyToolEvent(SessionTest.app()));
        AppTest.waitFor("company tool", () -> GlobalContents.getCompanyTool(SessionTest.app()).getTabs().contains("networking"));
        SessionTest.enter(eventID);
        return user;
    }

    /**
     * Starts the activity while the backend holds its answers back, as a real network does until
     * a screen is up: this backend answers before Robolectric has resumed the activity.
     */
    static <T extends android.app.Activity> T startBeforeAnswer(Class<T> activity, android.content.Intent intent) {
        synchronized (AppTest.server.store) {
            return AppTest.start(activity, intent);
        }
    }


    /** The first entity of the stand-in's answer to the action. */
    static JsonObject call(String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTest.server.baseUrl() + "?action=" + action).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        }
    }

    /** Runs the main looper, its clock included (the screens post delayed work), until done holds. */
    static void await(String what, BooleanSupplier done) {
        AppTest.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The texts of the shown views with that id under root (none while root is not there yet). */
    static List<String> texts(View root, int id) {
        return root == null ? List.of() : SessionTest.texts(root, id);
    }

    /** The visible view under root whose text is text, or null. */
    static View withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the row (or other clickable parent) under root that shows the text. */
    static void clickText(View root, String text) {
        View v = withText(root, text);
        while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        if (v == null)
            throw new AssertionError("nothing clickable shows " + text);
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
