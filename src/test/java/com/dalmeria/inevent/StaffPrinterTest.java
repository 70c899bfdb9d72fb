package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** The badge kiosk: a paired Bluetooth printer, QR scans, labels up to the printer's socket. */
public class StaffPrinterTest extends StaffAppTest {

    private static final List<PrinterHelper> connected = new CopyOnWriteArrayList<>();

    /** Ends the kiosk's printer link, whose keep-alive loop would otherwise post to the next test's bus. */
    @After
    public void disconnectPrinters() {
        for (PrinterHelper helper : connected) {
            helper.setOnStatusUpdate(null);
            helper.close();
        }
        connected.clear();
    }

    /** The badge row picks the paired printer; a scanned attendee's label goes to it and the print is logged once. */
    @Test
    public void kioskPrintsAScannedBadgeOnce() throws Exception {
        JsonObject kim = attendee("Kim Badge");
        signIn("staff@example.com", "staff123", 1);
        BluetoothDevice paired = pairPrinter();

        AccessControllerActivity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.checkIn));
        tapRow(menu, menu.getString(R.string.qrcode_title_badge_print));
        ListView printers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        printers.performItemClick(null, 0, 0);
        Intent opened = shadowOf(menu).peekNextStartedActivity();
        assertEquals(paired, opened.getParcelableExtra("device"));
        PrinterActivity kiosk = (PrinterActivity) next(menu);
        Printer printer = new Printer(kiosk).connected();

        click(kiosk, R.id.buttonCheckInQrCode);
        assertTrue(scan(kiosk, kim.get("qrCode").getAsString()));
        waitFor("label printed", () -> printer.labels.size() == 1);
        waitFor("welcome", () -> dialogText().contains("Kim Badge"));
        assertEquals(1, rows("prints", "personID", kim.get("personID").getAsString()).size());

        idle(2500);
        click(kiosk, R.id.buttonCheckInQrCode);
        assertTrue(scan(kiosk, kim.get("qrCode").getAsString()));
        waitFor("already printed", () -> dialogText().contains(kiosk.getString(R.string.text_badge_already_printed)));
        assertEquals(1, printer.labels.size());
        assertEquals(1, rows("prints", "personID", kim.get("personID").getAsString()).size());
    }

    /** An attendee found by e-mail gets a badge. */
    @Test
    public void kioskPrintsABadgeFoundByEmail() throws Exception {
        JsonObject lia = attendee("Lia Search");
        signIn("staff@example.com", "staff123", 1);
        PrinterActivity kiosk = start(PrinterActivity.class, new Intent().putExtra("device", pairPrinter()));
        Printer printer = new Printer(kiosk).connected();
        click(kiosk, R.id.buttonCheckInEmail);
        ((SearchView) kiosk.findViewById(R.id.searchView)).setQuery(lia.get("email").getAsString(), true);
        pickTheOnlyResult(kiosk);
        printedAndLogged(printer, lia);
    }

    /** A walk-in registers at the kiosk, is enrolled with the password given, and gets a badge. */
    @Test
    public void kioskRegistersAWalkIn() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        PrinterActivity kiosk = start(PrinterActivity.class, new Intent().putExtra("device", pairPrinter()));
        Printer printer = new Printer(kiosk).connected();
        registerWalkIn(kiosk, "Max Walkin", "max@example.com", "max123");
        waitFor("label printed", () -> printer.labels.size() == 1);
        JsonObject max = rows("people", "email", "max@example.com").get(0);
        assertEquals("max123", max.get("password").getAsString());
        assertEquals("1", rows("eventPeople", "personID", max.get("personID").getAsString()).get(0).get("approved").getAsString());
        waitFor("print logged", () -> rows("prints", "personID", max.get("personID").getAsString()).size() == 1);
    }

    /** A walk-in's form starts unanswered though the staff answered its question: a required yes/no left so registers no one. */
    @Test
    public void kioskFormStartsUnanswered() throws Exception {
        Person staff = signIn("staff@example.com", "staff123", 1);
        JsonObject question = server.store.find("feedbacks", "feedbackID", "2").deepCopy();
        question.addProperty("feedbackID", "8");
        question.addProperty("selection", "registration");
        question.addProperty("required", "1");
        JsonObject answer = new JsonObject();
        answer.addProperty("feedbackID", "8");
        answer.addProperty("personID", String.valueOf(staff.getPersonID()));
        answer.addProperty("value", "1");
        server.store.table("feedbacks").add(question);
        server.store.table("feedbackAnswers").add(answer);
        try {
            PrinterActivity kiosk = start(PrinterActivity.class, new Intent().putExtra("device", pairPrinter()));
            new Printer(kiosk).connected();
            registerWalkIn(kiosk, "Uma Walkin", "uma@example.com", "uma123");
            waitFor("the question", () -> form(kiosk) != null && form(kiosk).findViewWithTag("8_BOOL_view") != null);
            form(kiosk).findViewById(R.id.btnDone).performClick();
            waitFor("required", () -> shows(kiosk, kiosk.getString(R.string.requiredField)));
            idle(2000);
            assertTrue(rows("people", "email", "uma@example.com").isEmpty());
        } finally {
            server.store.table("feedbacks").remove(question);
            server.store.table("feedbackAnswers").remove(answer);
        }
    }

    /**
     * The e-mail kiosk prints the badge of the attendee whose e-mail is typed; a submit with the field empty finds
     * no one. Its end lets the printer go.
     */
    @Test
    public void emailKioskPrintsABadge() throws Exception {
        JsonObject ned = attendee("Ned Email");
        signIn("staff@example.com", "staff123", 1);
        ActivityController<EmailPrinterActivity> screen = Robolectric.buildActivity(EmailPrinterActivity.class, new Intent().putExtra("device", pairPrinter())).setup();
        EmailPrinterActivity kiosk = screen.get();
        Printer printer = new Printer(kiosk).connected();
        type(kiosk, R.id.editEmail, ned.get("email").getAsString());
        click(kiosk, R.id.buttonSubmit);
        printedAndLogged(printer, ned);

        idle(2500);
        type(kiosk, R.id.editEmail, "");
        click(kiosk, R.id.buttonSubmit);
        waitFor("answer", () -> dialogText().contains(kiosk.getString(R.string.invalid_email)) || printer.labels.size() > 1);
        assertEquals(1, printer.labels.size());
        assertEquals(1, rows("prints", "personID", ned.get("personID").getAsString()).size());
        screen.pause().stop().destroy();
        assertFalse(printer.socket.isConnected());
    }

    /** The old kiosk prints the badge of the attendee whose code ("personID_source") is scanned, and logs it. */
    @Test
    public void oldKioskPrintsAScannedBadge() throws Exception {
        JsonObject oli = attendee("Oli Old");
        OldPrinterActivity kiosk = oldKiosk();
        Printer printer = new Printer(kiosk).connected();
        assertTrue(scan(kiosk, oli.get("personID").getAsString() + "_0"));
        printedAndLogged(printer, oli);
    }

    /** The old kiosk's search lists a pre-cached attendee by e-mail and prints the one picked; an unknown e-mail is refused. */
    @Test
    public void oldKioskPrintsABadgeFoundByEmail() throws Exception {
        JsonObject pia = attendee("Pia Search");
        OldPrinterActivity kiosk = oldKiosk();
        Printer printer = new Printer(kiosk).connected();
        shadowOf(kiosk).clickMenuItem(R.id.action_pre_cache);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dao<Person, Integer> people = ContentHelper.getDbHelper(kiosk).getPersonDao();
        waitFor("pre-cached", () -> stored(people, pia.get("email").getAsString()));
        shadowOf(kiosk).clickMenuItem(R.id.action_badge_email);
        search(kiosk, pia.get("email").getAsString());
        pickTheOnlyResult(kiosk);
        printedAndLogged(printer, pia);

        idle(2500);
        search(kiosk, "nobody@example.com");
        waitFor("refused", () -> dialogText().contains(kiosk.getString(R.string.invalid_email)));
        assertEquals(1, printer.labels.size());
    }

    /** The enrolment form's page hands over the e-mail as it ends; the success dialog's close prints that attendee's badge. */
    @Test
    public void oldKioskPrintsTheBadgeOfTheEnrolmentForm() throws Exception {
        JsonObject fay = attendee("Fay Form");
        OldPrinterActivity kiosk = oldKiosk();
        Printer printer = new Printer(kiosk).connected();
        shadowOf(kiosk).clickMenuItem(R.id.action_enrollment_form);
        WebView form = (WebView) kiosk.findViewById(R.id.webview);
        assertTrue(form.isShown());
        Object page = shadowOf(form).getJavascriptInterface("WebAppInterface");
        Thread browser = new Thread(() -> ((OldPrinterActivity.WebAppInterface) page).sendData(fay.get("email").getAsString()));
        browser.start();
        browser.join();
        waitFor("enrolled", () -> dialogText().contains(kiosk.getString(R.string.enrollment_success)));
        ShadowDialog.getLatestDialog().dismiss();
        printedAndLogged(printer, fay);
    }

    /** Taps the one person that the search lists. */
    private static void pickTheOnlyResult(Activity kiosk) {
        RecyclerView found = (RecyclerView) kiosk.findViewById(R.id.recyclerView);
        waitFor("search result", () -> found.getAdapter().getItemCount() == 1);
        found.measure(0, 0);
        found.layout(0, 0, 1080, 1920);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** The old kiosk, opened by staff with the paired printer. */
    private static OldPrinterActivity oldKiosk() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        return start(OldPrinterActivity.class, new Intent().putExtra("device", pairPrinter()));
    }

    private static boolean stored(Dao<Person, Integer> people, String email) {
        try {
            return !people.queryForEq("email", email).isEmpty();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static void search(OldPrinterActivity kiosk, String email) {
        type(kiosk, R.id.editText, email);
        ((EditText) kiosk.findViewById(R.id.editText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The label generator connects to its printer as it opens and prints a sample label. */
    @Test
    public void labelGeneratorPrintsASampleLabel() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<LabelGeneratorActivity> generator = Robolectric.buildActivity(LabelGeneratorActivity.class, new Intent());
        Printer printer = new Printer(generator.get());
        generator.setup();
        waitFor("label printed", () -> printer.labels.size() == 1);
    }

    /** Bluetooth on, with one paired printer. */
    private static BluetoothDevice pairPrinter() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice paired = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(paired));
        return paired;
    }

    /** One label reached the printer, and the print of the person's badge is logged. */
    private static void printedAndLogged(Printer printer, JsonObject person) {
        waitFor("label printed", () -> printer.labels.size() == 1);
        waitFor("print logged", () -> rows("prints", "personID", person.get("personID").getAsString()).size() == 1);
    }

    private static boolean scan(Activity kiosk, String code) {
        return ((ZBarScannerView) kiosk.findViewById(R.id.zBarScannerView)).scan(code);
    }

    /** Stand-in for the label printer at the other end of the socket: "ok" to the key, the pings and each label. */
    /** The kiosk's walk-in registration, filled in and sent. */
    private static void registerWalkIn(PrinterActivity kiosk, String name, String email, String password) {
        waitFor("form allowed", () -> kiosk.findViewById(R.id.buttonForm).isShown());
        click(kiosk, R.id.buttonForm);
        type(kiosk, R.id.edit_name, name);
        type(kiosk, R.id.edit_email, email);
        type(kiosk, R.id.edit_password, password);
        type(kiosk, R.id.edit_repassword, password);
        type(kiosk, R.id.edit_role, "Tester");
        type(kiosk, R.id.edit_company, "Initech");
        click(kiosk, R.id.btnDone);
    }

    /** The kiosk's feedback form, once it shows. */
    private static View form(PrinterActivity kiosk) {
        Fragment form = kiosk.getSupportFragmentManager().findFragmentByTag("Form");
        return form == null ? null : form.getView();
    }

    private static final class Printer {
        final List<Long> labels = new CopyOnWriteArrayList<>();
        volatile int handshakes;
        volatile BluetoothSocket socket;

        /** Serves the kiosk's printer from when the kiosk opens its socket, which may be while it starts. */
        Printer(Activity kiosk) {
            Thread t = new Thread(() -> serve(kiosk));
            t.setDaemon(true);
            t.start();
        }

        Printer connected() {
            waitFor("printer connected", () -> handshakes > 0);
            return this;
        }

        private void serve(Activity kiosk) {
            try {
                Field h = kiosk.getClass().getDeclaredField("printerHelper");
                h.setAccessible(true);
                Field f = PrinterHelper.class.getDeclaredField("btsocket");
                f.setAccessible(true);
                for (int i = 0; i < 800 && (h.get(kiosk) == null || f.get(h.get(kiosk)) == null); i++)
                    Thread.sleep(25);
                PrinterHelper helper = (PrinterHelper) h.get(kiosk);
                connected.add(helper);
                socket = (BluetoothSocket) f.get(helper);
                serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        private void serve(InputStream fromApp, OutputStream toApp) {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = fromApp.read(buf)) > 0; ) {
                    // the kiosk's key, or one or more JSON messages: a ping, or a label's header
                    for (String message : new String(buf, 0, n, StandardCharsets.UTF_8).replace("}{", "}\n{").split("\n")) {
                        if (message.startsWith("{") && message.contains("\"size\"")) {
                            long size = new JsonParser().parse(message).getAsJsonObject().get("size").getAsLong();
                            ok(toApp);
                            for (long got = 0; got < size; got += fromApp.read(buf, 0, (int) Math.min(buf.length, size - got)))
                                ;
                            labels.add(size);
                        } else if (!message.startsWith("{")) {
                            handshakes++;
                        }
                        ok(toApp);
                    }
                }
            } catch (IOException e) {
                // the kiosk closed the socket
            }
        }

        private static void ok(OutputStream toApp) throws IOException {
            toApp.write("{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            toApp.flush();
        }
    }
}
