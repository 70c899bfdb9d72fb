package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Tab;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public class LodgingTest extends EventToolsTest {

    /** A guest with a room is told so on the lodging tab and taken straight to it. */
    @Test
    public void findMyRoom() {
        enter("carla@example.com", "carla123", 1);
        Activity intro = fromMenu(Tab.Type.LODGING);
        TextView start = (TextView) intro.findViewById(R.id.buttonStartLodging);
        waitFor("enrolment", () -> start.getText().toString().equals(intro.getString(R.string.lodging_introduction_action_see)));
        start.performClick();
        Activity lodging = open(intro);
        Activity room = opened("my room", lodging);
        assertEquals(2, room.getIntent().getIntExtra("lodgingID", 0));
        RecyclerView people = (RecyclerView) room.findViewById(R.id.recyclerView);
        waitFor("roommates", () -> people.getAdapter() != null && people.getAdapter().getItemCount() == 2);
    }

    /** A guest without a room picks one from the list, joins it and leaves it again. */
    @Test
    public void chooseARoomJoinAndLeave() {
        Activity lodging = startLodging("ana@example.com", "ana123");
        waitFor("modes", () -> lodging.findViewById(R.id.actionSelectRoom) != null);
        assertEquals(View.VISIBLE, lodging.findViewById(R.id.actionSelectPerson).getVisibility());
        lodging.findViewById(R.id.actionSelectRoom).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView rooms = (RecyclerView) lodging.findViewById(R.id.recyclerView);
        waitFor("rooms", () -> rooms.getAdapter().getItemCount() == 2 && stored(1));
        item(rooms, 0).performClick();
        Activity room = open(lodging);
        TextView join = (TextView) room.findViewById(R.id.buttonAction);
        waitFor("room", () -> join.getVisibility() == View.VISIBLE);
        join.performClick();
        RecyclerView people = (RecyclerView) room.findViewById(R.id.recyclerView);
        waitFor("joined", () -> join.getVisibility() == View.GONE && people.getAdapter().getItemCount() == 1);

        shadowOf(room).clickMenuItem(R.id.action_dismiss);
        waitFor("left", () -> join.getVisibility() == View.VISIBLE && ((RecyclerView) room.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 0);
    }

    /** An invited guest opens the invite and confirms it. */
    @Test
    public void confirmAnInvite() {
        Activity lodging = startLodging("staff@example.com", "staff123");
        waitFor("invites", () -> lodging.findViewById(R.id.buttonSkip) != null);
        RecyclerView invites = (RecyclerView) lodging.findViewById(R.id.recyclerView);
        item(invites, 0).performClick();
        Activity room = open(lodging);
        assertEquals(2, room.getIntent().getIntExtra("lodgingID", 0));
        TextView confirm = (TextView) room.findViewById(R.id.buttonAction);
        waitFor("room", () -> confirm.getVisibility() == View.VISIBLE);
        confirm.performClick();
        waitFor("confirmed", () -> confirm.getVisibility() == View.GONE);
    }

    /** Choosing by person invites the other guest; one who has a room already is refused. */
    @Test
    public void inviteSomeoneWhoHasARoom() {
        Activity lodging = startLodging("ana@example.com", "ana123");
        waitFor("modes", () -> lodging.findViewById(R.id.actionSelectPerson) != null);
        lodging.findViewById(R.id.actionSelectPerson).performClick();
        RecyclerView[] people = new RecyclerView[1];
        waitWhileTimePasses("people", () -> (people[0] = (RecyclerView) lodging.findViewById(R.id.recyclerView)) != null
                && people[0].getAdapter() instanceof NetworkingPeopleAdapter && people[0].getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            View row = item(people[0], i);
            if (((NetworkingPeopleAdapter.ViewHolder) people[0].getChildViewHolder(row)).data.getName().equals("Carla Souza"))
                row.performClick();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("refused", () -> lodging.getString(R.string.snackbar_text_already_enrolled_lodging).equals(snackbar(lodging)));
    }

    private static boolean stored(int lodgingID) {
        try {
            return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getLodgingDao().queryForId(lodgingID) != null;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in, opens the lodging tab and, once its enrolment check has answered, starts lodging. */
    private Activity startLodging(String email, String password) {
        enter(email, password, 1);
        Activity intro = fromMenu(Tab.Type.LODGING);
        // the check holds a progress dialog over the screen until the server answers
        waitFor("enrolment", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        intro.findViewById(R.id.buttonStartLodging).performClick();
        return open(intro);
    }
}
