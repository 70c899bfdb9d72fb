package com.dalmeria.inevent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.stubserver.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Steps that the tests of the feed, photo and notification screens share. */
final class FeedSession {

    /**
     * The backend stand-in starts again from the seed data, on the same port (the app's services
     * already hold the URL), for tests that change what the others read.
     */
    static void freshBackend() throws Exception {
        int port = new URL(AppTest.server.baseUrl()).getPort();
        AppTest.server.stop();
        AppTest.server = BackendServer.start(port);
    }

    /**
     * Leaves the app as signing in and opening an event do (SessionTest's joins), with the
     * company's tools that the launcher loads.
     */
    static Person signIn(String email, String password, int eventID) throws Exception {
        GlobalContents.setCompanyTool(new CompanyTool(get("company.tool.get&companyID=1002")));
        Person user = SessionTest.signIn(email, password);
        if (eventID != 0)
            SessionTest.enter(eventID);
        return user;
    }

    /** The first entity that the stand-in answers, or null. */
    static JsonObject get(String action) {
        JsonArray data = list(action, null);
        return data.size() == 0 ? null : data.get(0).getAsJsonObject();
    }

    /** The data of the stand-in's answer to a GET, or a POST of the form. */
    static JsonArray list(String action, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppTest.server.baseUrl() + "?action=" + action).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject().getAsJsonArray("data");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The condition, checked after the clock moves on 100 ms: background loopers (Picasso's
     * dispatcher) and delayed posts wait for the clock, which only the main looper moves.
     */
    static BooleanSupplier ticking(BooleanSupplier condition) {
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        };
    }

    /** A finger lifted from the view: the feed's buttons act on ACTION_UP. */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the popup menu on screen. */
    static void choose(int itemId) {
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItemImpl) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("the menu offers no item " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(itemId));
    }

    /** The ids of the popup menu on screen that are visible. */
    static String menu() {
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            ids.append(ids.length() == 0 ? "" : " ").append(RuntimeEnvironment.getApplication().getResources()
                    .getResourceEntryName(((MenuItemImpl) items.getAdapter().getItem(i)).getItemId()));
        return ids.toString();
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        View ok = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView listIn(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Writes a small picture, as a camera, gallery or crop screen hands one back. */
    static File picture(File file) throws Exception {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
