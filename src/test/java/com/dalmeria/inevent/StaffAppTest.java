package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalmeria.inevent.stubserver.Rows;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The staff screens start from a signed-in session with a current event, as sign-in and the event list leave it. */
public abstract class StaffAppTest extends AppTest {

    protected static Person signIn(String email, String password, int eventID) throws Exception {
        GlobalContents gc = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Person user = new Person(call("person.signIn&username=" + email, "password=" + password));
        gc.setAuthenticatedUser(user);
        gc.setCurrentEvent(new Event(call("event.get&eventID=" + eventID + "&tokenID=" + user.getTokenID(), null)));
        gc.storeCurrentEventForSession();
        gc.getCurrentEvent().saveToBD(RuntimeEnvironment.getApplication());
        return user;
    }

    /** A new attendee of event 1 (a "people" row as the stand-in answers it, with personID and qrCode). */
    protected static JsonObject attendee(String name) throws Exception {
        String email = name.toLowerCase().replace(' ', '.') + "@example.com";
        JsonObject p = call("person.create", "name=" + name + "&username=" + email + "&password=pw");
        call("event.person.bind&eventID=1&tokenID=" + p.get("tokenID").getAsString(), null);
        return p;
    }

    /** The first entity of the stand-in's answer. */
    protected static JsonObject call(String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "?action=" + action).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        }
    }

    /** The titles of the staff menu's action rows (headers left out). */
    protected static List<String> menuRows(Activity menu) {
        List<String> out = new ArrayList<>();
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.recyclerView);
        for (AccessControllerAdapter.Data row : ((AccessControllerAdapter) list.getAdapter()).getDataList())
            if (row.type != QrCodeScannerHelper.TYPE.SECTION_HEADER)
                out.add(row.title);
        return out;
    }

    /** Taps the staff menu's action row with that title. */
    protected static void tapRow(Activity menu, String title) {
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.recyclerView);
        List<AccessControllerAdapter.Data> rows = ((AccessControllerAdapter) list.getAdapter()).getDataList();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).type != QrCodeScannerHelper.TYPE.SECTION_HEADER && rows.get(i).title.equals(title)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no row " + title);
    }

    /** The rows of a stand-in table whose key has the value. */
    protected static List<JsonObject> rows(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : Rows.of(server, table))
            if (o.has(key) && o.get(key).getAsString().equals(value))
                out.add(o);
        return out;
    }

    /** The texts that the dialog shown last holds. */
    protected static String dialogText() {
        StringBuilder out = new StringBuilder();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Whether a view of the activity (a row, a snackbar) shows the text. */
    protected static boolean shows(Activity a, String text) {
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        return out.toString().contains(text);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Activity next(Activity from) {
        try {
            return follow(from);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static Intent nextIntent(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }
}
