package com.dalmeria.inevent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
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
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

/**
 * Runs the app as its users do: the backend stand-in on 127.0.0.1 behind it (fresh seed data for
 * each test class), activities started through Robolectric, HTTP answers waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    /**
     * Runs the bus's background handlers and counts each one from its post to its end (a pool's own
     * counts miss a task that is handed to an idle thread that has not woken yet).
     */
    private static class Handlers extends ThreadPoolExecutor {
        final AtomicInteger pending = new AtomicInteger();

        Handlers() {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        }

        @Override
        public void execute(Runnable task) {
            pending.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            pending.decrementAndGet();
        }
    }

    private static final Handlers handlers = new Handlers();

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("inevent.api.url", server.baseUrl());
        // the default bus, which each test's application makes anew, runs its background
        // handlers on that pool
        Field builder = EventBus.class.getDeclaredField("DEFAULT_BUILDER");
        builder.setAccessible(true);
        Field threads = EventBusBuilder.class.getDeclaredField("executorService");
        threads.setAccessible(true);
        threads.set(builder.get(null), handlers);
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
        // FileProvider keeps each authority's roots, and those lie in this test's own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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
     * old-style requests (DefAPI: one AsyncTask after another) are answered, the bus's background
     * handlers have run, Retrofit has no call left and the answers have been handled.
     */
    protected static void settle() {
        Dispatcher http = NetworkHelper.getOkHttp(null).dispatcher();
        // requests are looked at before and after the handlers, as an answer may start a handler
        // that sends another request
        BooleanSupplier noRequest = () -> http.runningCallsCount() + http.queuedCallsCount() == 0 && noOldStyleRequest();
        waitFor("answers", () -> noRequest.getAsBoolean() && handlers.pending.get() == 0 && noRequest.getAsBoolean()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean noOldStyleRequest() {
        Executor tasks = AsyncTask.SERIAL_EXECUTOR;
        try {
            Field active = tasks.getClass().getDeclaredField("mActive");
            Field queued = tasks.getClass().getDeclaredField("mTasks");
            active.setAccessible(true);
            queued.setAccessible(true);
            synchronized (tasks) {
                return active.get(tasks) == null && ((Collection<?>) queued.get(tasks)).isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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
