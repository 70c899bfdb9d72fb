package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ToggleButton;

import com.dalmeria.inevent.adapter.EventStatisticsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.BLE;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.UUID;

/** The staff menu and the screens it opens (statistics, NFC sync); attendance, lead rating, beacon setup. */
public class StaffAccessTest extends StaffAppTest {

    /** The menu offers the rows of its type; "sign out" ends the session and goes to the start. */
    @Test
    public void menuRowsByTypeAndSignOut() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        Activity control = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.accessControl));
        Activity checkIn = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.checkIn));
        String nfc = control.getString(R.string.nfc_sync_action), print = control.getString(R.string.qrcode_title_badge_print);
        assertTrue(menuRows(control).contains(nfc));
        assertFalse(menuRows(control).contains(print));
        assertTrue(menuRows(checkIn).contains(print));
        assertFalse(menuRows(checkIn).contains(nfc));

        tapRow(checkIn, checkIn.getString(R.string.signOut));
        waitFor("sign-out", () -> GlobalContents.getGlobalContents(checkIn).getAuthenticatedUser() == null);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The statistics row shows the event's counts and each activity's. */
    @Test
    public void eventStatistics() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        Activity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.both));
        tapRow(menu, menu.getString(R.string.qrcode_title_event_statistics));
        Activity stats = next(menu);
        assertEquals(EventStatisticsActivity.class, stats.getClass());
        idle(150);
        EventStatisticsAdapter counts = (EventStatisticsAdapter) ((RecyclerView) stats.findViewById(R.id.recyclerView)).getAdapter();
        waitFor("the counts", () -> counts.getItemCount() == 2 + 3);
        assertEquals("Enrolled", counts.getItem(0).target);
        assertEquals("Java workshop", counts.getItem(3).target);
    }

    /** The person picked gets the tag tapped next, on this device and on the server. */
    @Test
    public void nfcSyncWritesTheTag() throws Exception {
        JsonObject ivy = attendee("Ivy Tag");
        signIn("staff@example.com", "staff123", 1);
        Activity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.accessControl));
        tapRow(menu, menu.getString(R.string.nfc_sync_action));
        NfcSyncActivity sync = (NfcSyncActivity) next(menu);
        Person person = new Person(ivy);
        person.saveToBD(sync);
        NetworkingFragment list = (NetworkingFragment) sync.getSupportFragmentManager().findFragmentByTag("SELECT_PERSON");
        list.getOnPersonSelectedListener().onPersonSelected(person);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(sync, "Ivy Tag"));

        Tag tag = Tag.createMockTag(new byte[] {0x0A, 0x1B}, new int[0], new Bundle[0], 0L);
        sync.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("0A1B", ContentHelper.getDbHelper(sync).getPersonDao().queryForId(person.getPersonID()).getNfc());
        waitFor("tag on the server", () -> rows("eventPeople", "nfc", "0A1B").size() == 1);
        waitFor("success", () -> shows(sync, sync.getString(R.string.nfc_sync_success)));
        assertEquals(ivy.get("personID").getAsString(), rows("eventPeople", "nfc", "0A1B").get(0).get("personID").getAsString());
    }

    /** Staff see the lecture's enrolled people with their presence and mark one present. */
    @Test
    public void attendanceOfALecture() throws Exception {
        String token = signIn("staff@example.com", "staff123", 1).getTokenID();
        Activity app = Robolectric.setupActivity(Activity.class);
        for (String id : new String[] {"1", "2", "3"})
            new Person(call("event.person.get&eventID=1&personID=" + id + "&tokenID=" + token, null)).saveToBD(app);
        GlobalContents.getGlobalContents(app).setCurrentLecture(new Lecture(call("activity.get&activityID=1&tokenID=" + token, null)));
        Activity presence = start(PresenceActivity.class, new Intent());
        ListView list = (ListView) presence.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        ToggleButton ana = (ToggleButton) list.getChildAt(0).findViewById(R.id.presenceToggle);
        ToggleButton carla = (ToggleButton) list.getChildAt(1).findViewById(R.id.presenceToggle);
        assertFalse(ana.isChecked());
        assertTrue(carla.isChecked());
        ana.performClick();
        waitFor("presence on the server", () -> "1".equals(rows("activityPeople", "enrollmentID", "1").get(0).get("present").getAsString()));
    }

    /** The stars given to a lead are stored as its grade, and the form closes. */
    @Test
    public void rateALead() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        Intent i = new Intent().putExtra("name", "Carla Souza").putExtra("headLine", "UX researcher").putExtra("photoUrl", "").putExtra("personId", 3);
        Activity rate = start(RateLeadActivity.class, i);
        assertTrue(shows(rate, "Carla Souza"));
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        click(rate, R.id.btnDone);
        waitFor("closed", rate::isFinishing);
        assertEquals("5", rows("leads", "personID", "3").get(0).get("grade").getAsString());
    }

    /**
     * The beacon setup lists the InEvent beacons that the BLE scan finds and connects to the one picked,
     * stopping the scan. Commands wait for the link; a disconnect, a failed read or a missing config
     * service is no crash, and the screen's end closes the link.
     */
    @Test
    public void beaconSetupConnectsToTheBeaconPicked() throws Exception {
        BluetoothAdapter bluetooth = staffWithBluetooth(true);
        ActivityController<RaspberryConfigurationActivity> screen = Robolectric.buildActivity(RaspberryConfigurationActivity.class, new Intent()).setup();
        RaspberryConfigurationActivity setup = screen.get();
        BluetoothDevice beacon = bluetooth.getRemoteDevice("B8:27:EB:00:00:01");
        byte[] record = new byte[30];
        record[4] = 0x02;
        record[5] = 0x15;
        UUID uuid = UUID.fromString(BLE.IBEACON_UUID);
        ByteBuffer.wrap(record, 6, 16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        record[25] = 101;
        shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(beacon, -60, record);
        shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(bluetooth.getRemoteDevice("00:00:00:00:00:09"), -60, new byte[30]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(beacon).getBluetoothGatts().size());
        assertTrue(shadowOf(bluetooth).getLeScanCallbacks().isEmpty());

        CompoundButton hotspot = (CompoundButton) setup.findViewById(R.id.switchBeaconWIFI);
        hotspot.setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(hotspot.isChecked());
        BluetoothGatt gatt = shadowOf(beacon).getBluetoothGatts().get(0);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(setup, "Disconnected!"));
        link.onCharacteristicRead(gatt, new BluetoothGattCharacteristic(BLE.CONFIG_CHARACTERISTIC_UUID, 0, 0), BluetoothGatt.GATT_FAILURE);
        link.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertTrue(setup.isFinishing());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** With Bluetooth off, the beacon setup asks for it and scans once it is on. */
    @Test
    public void beaconSetupScansOnceBluetoothIsOn() throws Exception {
        BluetoothAdapter bluetooth = staffWithBluetooth(false);
        RaspberryConfigurationActivity setup = start(RaspberryConfigurationActivity.class, new Intent());
        Intent ask = shadowOf(setup).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(setup).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(bluetooth).getLeScanCallbacks().size());
    }

    /** Staff signed in on a device with BLE, whose Bluetooth is on or off. */
    private static BluetoothAdapter staffWithBluetooth(boolean on) throws Exception {
        signIn("staff@example.com", "staff123", 1);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(on);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return bluetooth;
    }
}
