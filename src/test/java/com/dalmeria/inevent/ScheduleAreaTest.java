package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.helper.ToastHelper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The way in for the schedule area's tests: sign in on the sign-in screen, enter event 1, open its
 * tabs and screens. A tall screen lays out every row of the lists.
 */
@Config(qualifiers = "w400dp-h2000dp")
public abstract class ScheduleAreaTest extends AppTest {

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The controllers kept for stopping screens belong to this test's app. */
    @After
    public void forgetStatics() throws Exception {
        controllers.clear();
    }

    /** The text of the last toast (ToastHelper shows its own view), or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /**
     * Starts the screen and keeps its controller, so that a screen opened over it can stop it.
     * The backend holds its answers until the screen is up, as a real network does.
     */
    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller;
        synchronized (server.store) {
            controller = Robolectric.buildActivity(activity, intent).setup();
        }
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * The screen that the given one opened last, started over it; the one below is paused and
     * stopped as on a device (screens below stop listening to the bus).
     */
    protected static Activity next(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        ActivityController<?> below = controllers.get(from);
        if (below != null && !from.isFinishing())
            below.pause().stop();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static GlobalContents session() {
        return GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
    }

    /** Signs in with the password and opens event 1's home, as the launcher routes a user. */
    protected static EventActivity enterEvent(String email, String password) throws Exception {
        Activity signIn = launch(SignInActivity.class, new Intent().putExtra("eventID", 1));
        type(signIn, R.id.editUsername, email);
        type(signIn, R.id.editPassword, password);
        click(signIn, R.id.buttonNext);
        waitFor("sign-in", () -> shadowOf(signIn).peekNextStartedActivity() != null);
        Activity main = next(signIn);
        waitFor("event", () -> shadowOf(main).peekNextStartedActivity() != null);
        Person signedIn = session().getAuthenticatedUser();
        EventActivity home = (EventActivity) next(main);
        // The home refreshes the user's profile and stores the schedule and the speakers; their
        // answers would reach any screen waiting for a person or a schedule.
        await("profile refresh", () -> session().getAuthenticatedUser() != signedIn);
        settle();
        return home;
    }

    /** Picks the bottom-bar tab of that type and waits for the fragment it shows. */
    protected static <F> F selectTab(EventActivity home, String type, Class<F> fragment) {
        home.findViewById(Tab.Type.findIdByTypeTab(type)).performClick();
        await(type + " tab", () -> fragment.isInstance(home.currentFragment) && ((Fragment) home.currentFragment).isResumed());
        later(); // the fragment marks its own tab a moment after it shows
        return fragment.cast(home.currentFragment);
    }

    /** Taps the entry of the Menu tab with that title and returns the screen it opens. */
    protected static Activity openFromMenu(EventActivity home, String title) throws Exception {
        selectTab(home, "more", MenuFragment.class);
        clickRow(home.findViewById(R.id.menuListView), title);
        return next(home);
    }

    /** Taps the row under the view that shows the text, as a finger on a RecyclerView or ListView row. */
    protected static void clickRow(View in, String text) {
        View row = row(in, text);
        if (row.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the app posted with a delay (tab loads, first refresh). */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** As waitFor, letting the app's delayed posts run too. */
    protected static void await(String what, BooleanSupplier done) {
        waitFor(what, () -> {
            later();
            return done.getAsBoolean();
        });
    }

    /** The shown TextView with exactly that text, or null. */
    protected static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static View row(Activity a, String text) {
        return row(a.getWindow().getDecorView(), text);
    }

    /** The list row (a RecyclerView's or ListView's child) under the view that shows the text. */
    protected static View row(View in, String text) {
        View v = find(in, text);
        while (v != null && !(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AbsListView))
            v = (View) v.getParent();
        return v;
    }

    protected static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown())
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
