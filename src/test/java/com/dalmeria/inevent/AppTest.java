package com.dalmeria.inevent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.stubserver.BackendServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

/**
 * Runs the app as its users do: the backend stand-in on 127.0.0.1 behind it (fresh seed data for
 * each test class), activities started through Robolectric, HTTP answers waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("inevent.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /** What one process keeps in statics would leak into the next test's new application. */
    @After
    public void endProcess() throws Exception {
        // requests are answered before the next test's backend could get them with a token it
        // does not know, and their answers are run here rather than in the next test
        settle();
        set(EventBus.class, "defaultInstance", null);
        for (String session : new String[] {"authenticatedUser", "currentUser", "currentEvent", "currentLecture", "currentQuiz", "companyTool"})
            set(GlobalContents.class, session, null);
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        OrmLiteSqliteOpenHelper open = (OrmLiteSqliteOpenHelper) helper.get(null);
        if (open != null)
            open.close();
        helper.set(null, null);
        set(OpenHelperManager.class, "instanceCount", 0);
        set(UpdateManager.class, "updateManagerDao", null);
        set(Tracking.class, "tracking", null);
        set(ToastHelper.class, "init", false);
        Field picasso = GlobalContents.class.getDeclaredField("picassoSingleton");
        picasso.setAccessible(true);
        if (picasso.get(null) != null)
            ((Picasso) picasso.get(null)).shutdown();
        picasso.set(null, null);
        GlobalContents.chatWithPersonID = -1;
        GlobalContents.onChatReceivedListener = null;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (HTTP and bus answers come from other threads). */
    protected static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until the screens have had the answers to all that they asked the backend: the
     * old-style requests (DefAPI: one AsyncTask after another) sent so far are answered, the bus's
     * background handlers have run, Retrofit has no call left and the answers have been handled.
     * A handler posted a moment ago is in the bus's queue until a thread takes it and only then
     * counts as a task, so the queue is looked at too, and the calm must be seen twice running.
     */
    protected static void settle() {
        CountDownLatch sent = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        waitFor("old-style requests", () -> sent.getCount() == 0);
        ThreadPoolExecutor bus;
        Object posts;
        try {
            Field threads = EventBusBuilder.class.getDeclaredField("DEFAULT_EXECUTOR_SERVICE");
            threads.setAccessible(true);
            bus = (ThreadPoolExecutor) threads.get(null);
            posts = get(get(EventBus.getDefault(), "asyncPoster"), "queue");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Dispatcher http = NetworkHelper.getOkHttp(null).dispatcher();
        int[] calm = {0};
        waitFor("answers", () -> {
            boolean quiet = http.runningCallsCount() + http.queuedCallsCount() == 0 && empty(posts)
                    && bus.getTaskCount() == bus.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle();
            calm[0] = quiet ? calm[0] + 1 : 0;
            return calm[0] == 2;
        });
    }

    private static Object get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Whether the bus's queue of background posts (a PendingPostQueue) is empty. */
    private static boolean empty(Object posts) {
        synchronized (posts) {
            try {
                return get(posts, "head") == null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The activity that the given one started last, started in turn, or null. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
