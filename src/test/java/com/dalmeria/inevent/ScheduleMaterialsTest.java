package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Materials of the event and of an activity: list, open, filter by tag, staff upload. */
public class ScheduleMaterialsTest extends ScheduleAreaTest {

    /** The menu's materials are the event's, newest first; one opens its file. */
    @Test
    public void eventMaterialsOpen() throws Exception {
        Activity materials = openFromMenu(enterEvent("ana@example.com", "ana123"), "Materials");
        await("materials", () -> shows(materials, "Event guide"));
        List<String> shown = texts(materials.findViewById(R.id.listView));
        assertTrue(shown.indexOf("Keynote slides") < shown.indexOf("Event guide"));

        row(materials, "Event guide").findViewById(R.id.buttonDownload).performClick();
        Intent open = shadowOf(materials).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://files.example/event-guide.pdf", open.getDataString());
    }

    /** An activity's materials button lists only that activity's files. */
    @Test
    public void activityMaterials() throws Exception {
        EventActivity home = enterEvent("ana@example.com", "ana123");
        selectTab(home, "schedule", ScheduleFragment.class);
        await("activities", () -> shows(home, "Opening keynote"));
        row(home, "Opening keynote").performClick();
        Activity lecture = next(home);
        find(lecture.getWindow().getDecorView(), "Materials").performClick();
        Activity materials = next(lecture);
        await("materials", () -> shows(materials, "Keynote slides"));
        assertFalse(shows(materials, "Event guide"));
    }

    /** The filter keeps the materials with the chosen activity tag, also after a refresh. */
    @Test
    public void tagFilterKeepsTaggedMaterials() throws Exception {
        EventActivity home = enterEvent("ana@example.com", "ana123");
        selectTab(home, "schedule", ScheduleFragment.class);
        await("tags", () -> shows(home, "Keynote"));
        Activity materials = openFromMenu(home, "Materials");
        await("materials", () -> shows(materials, "Event guide"));
        shadowOf(materials).clickMenuItem(R.id.item_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tags = (ListView) dialog.findViewById(R.id.list);
        later();
        clickRow(tags, "Keynote");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later();
        assertTrue(shows(materials, "Keynote slides"));
        assertFalse(shows(materials, "Event guide"));

        ((MaterialsFragment) ((FragmentActivity) materials).getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        settle();
        later();
        assertTrue(shows(materials, "Keynote slides"));
        assertFalse(shows(materials, "Event guide"));
    }

    /** Staff: a picked file is uploaded and becomes a material of the event. */
    @Test
    public void staffUploadsAMaterial() throws Exception {
        Activity materials = openFromMenu(enterEvent("staff@example.com", "staff123"), "Materials");
        await("materials", () -> shows(materials, "Event guide"));
        shadowOf(materials).clickMenuItem(R.id.action_file_upload);
        ShadowActivity.IntentForResult pick = shadowOf(materials).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File file = new File(materials.getCacheDir(), "agenda.pdf");
        Files.write(file.toPath(), "%PDF agenda".getBytes("UTF-8"));
        shadowOf(materials).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await("uploaded", () -> shows(materials, "agenda.pdf"));
        assertTrue(shows(materials, "PDF"));
    }
}
