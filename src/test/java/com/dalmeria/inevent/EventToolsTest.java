package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.MenuAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.service.LectureService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The ways into an event's tools: signed in on the sign-in screen, inside the event as MainActivity
 * enters it, then through the lecture screen's buttons or the event's menu. A screen that opens
 * another pauses first, as on a device.
 */
public abstract class EventToolsTest extends AppTest {

    private final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<>();
    private final Map<Activity, Activity> openers = new HashMap<>();

    protected static GlobalContents session() {
        return GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
    }

    /** Signs in on the sign-in screen, then enters the event as MainActivity does with an eventID. */
    protected static void enter(String email, String password, int eventID) {
        Activity signIn = start(SignInActivity.class, new Intent());
        type(signIn, R.id.editUsername, email);
        type(signIn, R.id.editPassword, password);
        click(signIn, R.id.buttonNext);
        waitFor("sign-in", () -> shadowOf(signIn).getNextStartedActivity() != null);
        Activity main = start(MainActivity.class, new Intent().putExtra("eventID", eventID));
        waitFor("event " + eventID, () -> shadowOf(main).getNextStartedActivity() != null);
        settle();
    }

    /** waitFor with the clock running, for what the screens post for later (e.g. after a layout). */
    protected static void waitWhileTimePasses(String what, BooleanSupplier done) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** Starts a screen and keeps it, so that it can be paused when it opens another. */
    protected <T extends Activity> T show(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        shown.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen that from opened last (from pauses first), or null when it opened none. */
    protected Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        if (shown.containsKey(from) && !from.isFinishing())
            shown.get(from).pause();
        try {
            Activity opened = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            openers.put(opened, from);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Back from a finished screen: the one that opened it gets its result and resumes. */
    protected Activity back(Activity finished) {
        Activity opener = openers.get(finished);
        shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shown.get(opener).resume();
        return opener;
    }

    /** The text of the last toast shown (the app's toasts have their own view). */
    protected static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /** Waits until from opens a screen, and shows it. */
    protected Activity opened(String what, Activity from) {
        waitFor(what, () -> shadowOf(from).peekNextStartedActivity() != null);
        return open(from);
    }

    /** The row at that position of a list the screen shows. */
    protected static View item(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the snackbar that the screen shows. */
    protected static String snackbar(Activity activity) {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Runs what the screens post for later (e.g. a refresh 250 ms after resuming). */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Stores the schedule as the app's preload does and opens the lecture as the schedule does. */
    protected Activity openLecture(int activityID) {
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(session().getAuthenticatedUser(), session().getCurrentEvent(), true, false));
        waitFor("schedule", () -> {
            try {
                return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getLectureDao().queryForId(activityID) != null;
            } catch (SQLException e) {
                throw new AssertionError(e);
            }
        });
        return show(LectureActivity.class, new Intent().putExtra("lectureID", activityID));
    }

    /** Clicks the lecture screen's button with the given text and shows what it opens. */
    protected Activity tool(Activity lecture, int text) {
        ViewGroup controls = (ViewGroup) lecture.findViewById(R.id.layoutControls);
        for (int i = 0; i < controls.getChildCount(); i++)
            if (lecture.getString(text).contentEquals(((TextView) controls.getChildAt(i)).getText()))
                controls.getChildAt(i).performClick();
        return open(lecture);
    }

    /** Opens the event, its menu tab, and there the item of the given tab type. */
    protected Activity fromMenu(Tab.Type type) {
        Activity event = show(EventActivity.class, new Intent());
        later();
        click(event, R.id.tab_menu);
        later();
        ListView menu = (ListView) event.findViewById(R.id.menuListView);
        MenuAdapter items = (MenuAdapter) menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).type == type)
                menu.performItemClick(null, i, i);
        return open(event);
    }
}
