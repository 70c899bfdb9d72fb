package com.dalmeria.inevent;

import static com.dalmeria.inevent.PeopleSession.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.Person;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class MeetingTest extends AppTest {

    /** A guest opens the meeting, sees host, place and guests, and checks in while it runs. */
    @Test
    public void guestChecksInToTheMeeting() throws Exception {
        int meetingID = meetingWithAna(0);
        signIn("ana@example.com", "ana123", 1);
        MeetingSingleActivity m = start(MeetingSingleActivity.class, new Intent().putExtra("meetingID", meetingID));
        await("meeting", () -> m.findViewById(R.id.meetingName) != null && texts(m.findViewById(R.id.listPeople), R.id.name).size() == 1);
        assertEquals(m.getString(R.string.text_meeting_with) + " Carla Souza", text(m, R.id.meetingName));
        assertEquals("Table 7", text(m, R.id.meetingPlace));
        assertEquals(List.of("Ana Lima"), texts(m.findViewById(R.id.listPeople), R.id.name));

        checkIn(m);
        String done = m.getString(R.string.snackbar_text_youve_just_checked_in);
        await("checked in", () -> withText(m.getWindow().getDecorView(), done) != null);
        assertEquals(List.of(m.getString(R.string.md_check)), texts(m.findViewById(R.id.listPeople), R.id.iconStatus));
        assertEquals(List.of(), texts(m.findViewById(R.id.listPeople), R.id.personCheckIn));
    }

    /** Before the meeting's time the check-in is refused and the guest stays unchecked. */
    @Test
    public void checkInBeforeTheMeetingIsRefused() throws Exception {
        int meetingID = meetingWithAna(3 * 3600);
        signIn("ana@example.com", "ana123", 1);
        MeetingSingleActivity m = start(MeetingSingleActivity.class, new Intent().putExtra("meetingID", meetingID));
        await("meeting", () -> texts(m.findViewById(R.id.listPeople), R.id.personCheckIn).size() == 1);
        checkIn(m);
        String refused = m.getString(R.string.snackbar_text_you_cant_checkin_now);
        await("refusal", () -> withText(m.getWindow().getDecorView(), refused) != null);
        assertEquals(List.of(m.getString(R.string.md_close)), texts(m.findViewById(R.id.listPeople), R.id.iconStatus));
    }

    /** Staff may check in any guest; the host, not staff, may not. */
    @Test
    public void staffChecksInGuests() throws Exception {
        int meetingID = meetingWithAna(0);
        signIn("carla@example.com", "carla123", 1);
        MeetingSingleActivity host = start(MeetingSingleActivity.class, new Intent().putExtra("meetingID", meetingID));
        await("meeting", () -> texts(host.findViewById(R.id.listPeople), R.id.name).size() == 1);
        assertEquals(List.of(), texts(host.findViewById(R.id.listPeople), R.id.personCheckIn));

        signIn("staff@example.com", "staff123", 1);
        MeetingSingleActivity staff = start(MeetingSingleActivity.class, new Intent().putExtra("meetingID", meetingID));
        await("meeting", () -> texts(staff.findViewById(R.id.listPeople), R.id.personCheckIn).size() == 1);
        checkIn(staff);
        String done = staff.getString(R.string.snackbar_text_youve_just_checked_in);
        await("checked in", () -> withText(staff.getWindow().getDecorView(), done) != null);
    }

    /** Carla's meeting in the event, starting in the given seconds, with Ana as its guest. */
    private static int meetingWithAna(long startsIn) throws Exception {
        long begin = System.currentTimeMillis() / 1000 + startsIn;
        Person carla = new Person(call("person.signIn&companyID=1002&username=carla@example.com", "password=carla123"));
        int id = call("meeting.create&eventID=1&tokenID=" + carla.getTokenID(),
                "dateBegin=" + begin + "&dateEnd=" + (begin + 1800) + "&spot=Table+7&capacity=2").get("meetingID").getAsInt();
        Person ana = new Person(call("person.signIn&companyID=1002&username=ana@example.com", "password=ana123"));
        call("meeting.person.bind&meetingID=" + id + "&tokenID=" + ana.getTokenID(), null);
        return id;
    }

    /** Lifts a finger from the guest's check-in label and confirms. */
    private static void checkIn(MeetingSingleActivity m) {
        View label = m.findViewById(R.id.listPeople).findViewById(R.id.personCheckIn);
        label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(MeetingSingleActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }
}
