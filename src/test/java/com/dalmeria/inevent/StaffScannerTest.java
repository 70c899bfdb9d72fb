package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.RatingBar;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** The staff scanner: check-in and check-out at the event and its activities, enrolment scans and leads. */
public class StaffScannerTest extends StaffAppTest {

    /** The check-in row opens the scanner; a scanned badge checks the person in at the event. */
    @Test
    public void checkInAtEvent() throws Exception {
        JsonObject dan = attendee("Dan Event");
        signIn("staff@example.com", "staff123", 1);
        Activity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.accessControl));
        tapRow(menu, menu.getString(R.string.qrcode_title_check_in_event));
        Activity scanner = next(menu);
        assertTrue(scan(scanner, dan.get("qrCode").getAsString()));
        waitFor("check-in", () -> checks(dan, "in").size() == 1);
        assertEquals("0", checks(dan, "in").get(0).get("activityID").getAsString());
        assertTrue(dialogText().contains(scanner.getString(R.string.staff_done)));
    }

    /** A person already in is not checked in twice; an old code ("id_suffix") is cut at "_". */
    @Test
    public void checkInTwiceIsRefused() throws Exception {
        JsonObject eve = attendee("Eve Twice");
        signIn("staff@example.com", "staff123", 1);
        Activity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_IN_EVENT));
        assertTrue(scan(scanner, eve.get("qrCode").getAsString() + "_2019"));
        waitFor("check-in", () -> checks(eve, "in").size() == 1);
        idle(2500);
        assertTrue(scan(scanner, eve.get("qrCode").getAsString()));
        assertTrue(dialogText().contains(scanner.getString(R.string.staff_already_checked_in)));
        idle(2500);
        assertEquals(1, checks(eve, "in").size());
    }

    /** A checked-in person scanned at the exit is checked out. */
    @Test
    public void checkOutAtEvent() throws Exception {
        JsonObject fay = attendee("Fay Out");
        signIn("staff@example.com", "staff123", 1);
        Activity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT));
        assertTrue(scan(scanner, fay.get("qrCode").getAsString()));
        waitFor("check-out", () -> checks(fay, "out").size() == 1);
    }

    /** An unknown badge shows the invalid-code dialog and checks nobody in. */
    @Test
    public void unknownCodeIsInvalid() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        Activity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_IN_EVENT));
        int logs = rows("checklogs", "eventID", "1").size();
        assertTrue(scan(scanner, "QR999999"));
        waitFor("invalid code dialog", () -> dialogText().contains(scanner.getString(R.string.invalid_qr_code)));
        assertEquals(logs, rows("checklogs", "eventID", "1").size());
    }

    /** With NFC on, a tapped tag finds its person on the server and checks them in. */
    @Test
    public void checkInByNfcTag() throws Exception {
        JsonObject gil = attendee("Gil Nfc");
        String token = signIn("staff@example.com", "staff123", 1).getTokenID();
        call("event.person.operate&eventID=1&personID=" + gil.get("personID").getAsString() + "&key=nfc&value=04A224B2&tokenID=" + token, null);
        ScannerActivity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_IN_EVENT));
        shadowOf(scanner).clickMenuItem(R.id.action_nfc);
        Tag tag = Tag.createMockTag(new byte[] {4, (byte) 0xA2, 0x24, (byte) 0xB2}, new int[0], new android.os.Bundle[0], 0L);
        scanner.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        waitFor("check-in", () -> checks(gil, "in").size() == 1);
    }

    /** The activity check-in row shows the schedule; the picked activity's scanner checks people in there. */
    @Test
    public void checkInAtActivity() throws Exception {
        JsonObject hal = attendee("Hal Keynote");
        signIn("staff@example.com", "staff123", 1);
        AccessControllerActivity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.both));
        pickKeynote(menu, menu.getString(R.string.qrcode_title_check_in_activity));
        Activity scanner = next(menu);
        assertTrue(scan(scanner, hal.get("qrCode").getAsString()));
        waitFor("check-in", () -> checks(hal, "in").size() == 1);
        assertEquals("1", checks(hal, "in").get(0).get("activityID").getAsString());
    }

    /** The enrolment scanner hands the scanned person's code back and closes. */
    @Test
    public void genericScanReturnsTheCode() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        Activity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.GENERIC).putExtra("lectureID", 1));
        assertTrue(scan(scanner, "QR000003"));
        waitFor("result", scanner::isFinishing);
        assertEquals(112, shadowOf(scanner).getResultCode());
        assertEquals("QR000003", shadowOf(scanner).getResultIntent().getStringExtra("code"));
    }

    /** The enrolment row's scan, handed back to the menu, enrols the scanned attendee in the activity picked. */
    @Test
    public void enrolmentScanEnrolsInTheActivity() throws Exception {
        JsonObject ida = attendee("Ida Enrol");
        AccessControllerActivity menu = enrolInTheKeynote();
        Intent opened = shadowOf(menu).peekNextStartedActivityForResult().intent;
        Activity scanner = next(menu);
        assertTrue(scan(scanner, ida.get("qrCode").getAsString()));
        waitFor("result", scanner::isFinishing);
        shadowOf(menu).receiveResult(opened, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor("enrolled", () -> rows("activityPeople", "personID", ida.get("personID").getAsString()).size() == 1);
        assertEquals("1", rows("activityPeople", "personID", ida.get("personID").getAsString()).get(0).get("activityID").getAsString());
        waitFor("snackbar", () -> shows(menu, menu.getString(R.string.snackbar_text_success_generic)));
    }

    /** An enrolment scan handed back after the menu was recreated enrols in the activity picked; back from the schedule keeps the menu's type. */
    @Test
    public void enrolmentOutlivesTheMenusRecreation() throws Exception {
        JsonObject joy = attendee("Joy Turned");
        signIn("staff@example.com", "staff123", 1);
        ActivityController<AccessControllerActivity> menu = Robolectric.buildActivity(AccessControllerActivity.class,
                new Intent().putExtra("type", AccessControllerActivity.TYPE.both)).setup();
        pickKeynote(menu.get(), menu.get().getString(R.string.qrcode_title_enroll_activity));
        Intent opened = shadowOf(menu.get()).peekNextStartedActivityForResult().intent;
        Activity scanner = next(menu.get());
        assertTrue(scan(scanner, joy.get("qrCode").getAsString()));
        waitFor("result", scanner::isFinishing);
        menu.recreate();
        shadowOf(menu.get()).receiveResult(opened, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor("enrolled", () -> rows("activityPeople", "personID", joy.get("personID").getAsString()).size() == 1);
        assertEquals("1", rows("activityPeople", "personID", joy.get("personID").getAsString()).get(0).get("activityID").getAsString());

        menu.get().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(menu.get().isFinishing());
        assertTrue(menuRows(menu.get()).contains(menu.get().getString(R.string.qrcode_title_badge_print)));
    }

    /** Leaving the enrolment scanner without a scan enrols nobody. */
    @Test
    public void backFromTheEnrolmentScannerEnrolsNobody() throws Exception {
        AccessControllerActivity menu = enrolInTheKeynote();
        Intent opened = shadowOf(menu).peekNextStartedActivityForResult().intent;
        int enrolled = rows("activityPeople", "activityID", "1").size();
        Activity scanner = next(menu);
        scanner.onBackPressed();
        shadowOf(menu).receiveResult(opened, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();
        assertEquals(enrolled, rows("activityPeople", "activityID", "1").size());
    }

    /** A sponsor's scan records the lead, and the stars given then grade it; the next lead's stars leave it as graded. */
    @Test
    public void sponsorScanCapturesAndGradesALead() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        Activity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR));
        assertTrue(scan(scanner, "QR000003"));
        waitFor("lead", () -> rows("favorites", "personID", "3").size() == 1);
        waitFor("rating panel", () -> scanner.findViewById(R.id.layoutLeadQualify).isShown());
        ((RatingBar) scanner.findViewById(R.id.ratingBar)).setRating(4);
        waitFor("grade", () -> "4".equals(grade(rows("favorites", "personID", "3").get(0))));
        idle(2500);
        assertTrue(scan(scanner, "QR000001"));
        waitFor("second lead", () -> scanner.findViewById(R.id.layoutLeadQualify).isShown() && rows("favorites", "personID", "1").size() == 1);
        ((RatingBar) scanner.findViewById(R.id.ratingBar)).setRating(2);
        waitFor("second grade", () -> "2".equals(grade(rows("favorites", "personID", "1").get(0))));
        settle();
        assertEquals("4", grade(rows("favorites", "personID", "3").get(0)));
    }

    private static String grade(JsonObject lead) {
        return lead.has("grade") ? lead.get("grade").getAsString() : null;
    }

    private static boolean scan(Activity scanner, String code) {
        return ((ZBarScannerView) scanner.findViewById(R.id.zBarScannerView)).scan(code);
    }

    private static List<JsonObject> checks(JsonObject person, String direction) {
        List<JsonObject> out = rows("checklogs", "personID", person.get("personID").getAsString());
        out.removeIf(o -> !o.get("direction").getAsString().equals(direction));
        return out;
    }

    /** Taps the menu's row, which shows the schedule, and picks the keynote (activity 1) there. */
    /** Staff's door control, with "Enroll in activity" and the keynote picked: the scanner is started for its result. */
    private static AccessControllerActivity enrolInTheKeynote() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        AccessControllerActivity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.accessControl));
        pickKeynote(menu, menu.getString(R.string.qrcode_title_enroll_activity));
        return menu;
    }

    private static void pickKeynote(AccessControllerActivity menu, String row) {
        tapRow(menu, row);
        idle(300);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        Lecture[] keynote = new Lecture[1];
        waitFor("the schedule", () -> (keynote[0] = lecture(menu, 1)) != null);
        menu.onItemSelected(keynote[0]);
    }

    private static Lecture lecture(Activity a, int id) {
        try {
            return ContentHelper.getDbHelper(a).getLectureDao().queryForId(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
