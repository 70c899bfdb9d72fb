package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** §1.0: the bottom bar, the Menu list, the role filter and the staff routing of the event home. */
public class NavigationTest extends HomeAreaTest {

    /** The shown fragment's class with the argument that picks its mode. */
    private static String shown(EventActivity home) {
        Fragment f = home.currentFragment;
        Bundle args = f.getArguments() == null ? new Bundle() : f.getArguments();
        String mode = args.containsKey("type") ? " " + args.get("type") : "";
        for (String flag : new String[] {"mySchedule", "generalSchedule", "preQualify"})
            if (args.getBoolean(flag))
                mode = " " + flag;
        return f.getClass().getSimpleName() + mode;
    }

    private static final String[] BOTTOM = {
            "feed=FeedFragment", "event=EventInformationFragment", "schedule=ScheduleFragment",
            "mySchedule=ScheduleFragment mySchedule", "generalSchedule=ScheduleFragment generalSchedule",
            "networking=NetworkingFragment", "notification=NotificationsFragment", "speaker=SpeakersFragment",
            "sponsor=SponsorsFragment", "photo=PhotoFragment", "material=MaterialsFragment",
            "ranking=PeopleRankingFragment", "lodging=LodgingIntroductionFragment", "itinerary=ItineraryFragment",
            "checkIn=AccessControllerFragment checkIn", "accessControl=AccessControllerFragment accessControl",
            "link=WebLinkFragment", "form=FeedFragment preQualify", "gamification=GamingTasksFragment",
            "voucher=VoucherFragment"};

    private static final String[] MENU = {
            "feed=FeedActivity", "event=EventInformationActivity", "schedule=ScheduleActivity",
            "mySchedule=", "generalSchedule=", "networking=NetworkingActivity",
            "notification=NotificationsActivity", "speaker=SpeakersActivity", "sponsor=SponsorsActivity",
            "photo=PhotoActivity", "material=MaterialsActivity", "ranking=PeopleRankingActivity",
            "lodging=LodgingIntroductionActivity", "itinerary=ItineraryActivity",
            "checkIn=AccessControllerActivity checkIn", "accessControl=AccessControllerActivity accessControl",
            "link=WebLinkActivity https://www.example.com/page", "form=FeedbackActivity enrollment",
            "gamification=GamingActivity", "voucher=VoucherActivity",
            "dataCollector=ScannerActivity SPONSOR", "shuttle=",
            "link.doc=android.intent.action.VIEW https://drive.google.com/viewerng/viewer?embedded=true&url=https://www.example.com/a.doc",
            "offline_manager=PendingRequestsActivity"};

    /** What a tap on a Menu row starts: the screen with the extra that picks its mode. */
    private static String started(Intent next) {
        if (next == null)
            return "";
        if (next.getComponent() == null)
            return next.getAction() + " " + next.getDataString();
        String screen = next.getComponent().getShortClassName().replace(".", "");
        if (next.hasExtra("type"))
            screen += " " + next.getSerializableExtra("type");
        if (next.hasExtra("link"))
            screen += " " + next.getStringExtra("link");
        if (next.getBooleanExtra("enrollment", false))
            screen += " enrollment";
        return screen;
    }

    /**
     * Every tab type through the bottom bar (four at a time, the company's tabs turned round) and
     * through the Menu list: each opens the fragment or the activity of its type.
     */
    @Test
    public void everyTabOpensItsScreen() throws Exception {
        List<String> names = new ArrayList<>();
        for (String s : BOTTOM)
            names.add(s.split("=")[0]);
        Map<String, String> menuSeen = new TreeMap<>();
        EventActivity home = null;
        for (int round = 0; round < BOTTOM.length / 4; round++) {
            List<String> tabs = new ArrayList<>();
            for (int i = 0; i < names.size(); i++)
                tabs.add(names.get((i + round * 4) % names.size()));
            tabs.addAll(Arrays.asList("dataCollector", "shuttle", "link https://www.example.com/a.doc"));
            setTabs(tabs);
            if (home == null) {
                home = enter("staff@example.com", "staff123", "Tech Summit");
            } else {
                Activity main = start(MainActivity.class, new Intent());
                waitFor("event home", () -> startedLast(main, EventActivity.class));
                home = (EventActivity) follow(main);
            }

            // The first tab is shown at once, the others when tapped, then the Menu tab.
            for (int i = 0; i < 5; i++) {
                if (i > 0) {
                    home.bottomBar.getChildAt(i).performClick();
                    idle(500);
                }
                String expected = i < 4 ? BOTTOM[(i + round * 4) % BOTTOM.length] : "more=MenuFragment";
                assertEquals(expected, expected.split("=")[0] + "=" + shown(home));
            }

            ListView menu = (ListView) home.findViewById(R.id.menuListView);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                Tab t = (Tab) menu.getAdapter().getItem(i);
                while (shadowOf(home).getNextStartedActivity() != null)
                    ;
                menu.performItemClick(null, i, i);
                menuSeen.put(t.ref + (t.link.endsWith(".doc") ? ".doc" : ""), started(shadowOf(home).getNextStartedActivity()));
            }
        }
        // The Menu's fixed rows: profile header, edit profile, about us, back to the event list.
        List<String> fixed = new ArrayList<>();
        for (int id : new int[] {R.id.layoutProfileSelector, R.id.actionEditProfile, R.id.actionAboutUs, R.id.actionSearchEvents}) {
            home.findViewById(id).performClick();
            fixed.add(started(shadowOf(home).getNextStartedActivity()));
        }
        assertEquals(Arrays.asList("ProfileActivity", "ProfileActivity", "AboutUsActivity", "MainActivity"), fixed);
        assertTrue(home.isFinishing());
        Map<String, String> expected = new TreeMap<>();
        for (String s : MENU)
            expected.put(s.split("=")[0], s.substring(s.indexOf('=') + 1));
        assertEquals(expected, menuSeen);
    }

    /**
     * getTabRange: a checkIn tab is only for staff and a dataCollector tab for staff or sponsors;
     * a hidden tab keeps its slot among the first four.
     */
    @Test
    public void roleFilterHidesStaffTabs() throws Exception {
        setTabs(Arrays.asList("feed", "checkIn", "schedule", "dataCollector", "event", "checkIn", "dataCollector"));
        EventActivity home = enter("ana@example.com", "ana123", "Tech Summit");

        assertEquals(3, home.bottomBar.getChildCount());
        assertEquals(R.id.tab_schedule, home.bottomBar.getChildAt(1).getId());
        home.bottomBar.getChildAt(2).performClick();
        idle(500);
        ListView menu = (ListView) home.findViewById(R.id.menuListView);
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(Tab.Type.EVENT, ((Tab) menu.getAdapter().getItem(0)).type);
    }

    /** EventActivity.onResume: a check-in controller goes to access control and leaves the home. */
    @Test
    public void checkInControllerGoesToAccessControl() throws Exception {
        server.store.find("people", "personID", "2").addProperty("checkInController", "1");
        EventActivity home = enter("staff@example.com", "staff123", "Tech Summit");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AccessControllerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AccessControllerActivity.TYPE.both, next.getSerializableExtra("type"));
        assertTrue(home.isFinishing());
    }

    /** EventActivity.onResume: a sponsor controller goes to the sponsor scanner. */
    @Test
    public void sponsorControllerGoesToScanner() throws Exception {
        server.store.find("people", "personID", "3").addProperty("sponsorController", "1");
        EventActivity home = enter("carla@example.com", "carla123", "Tech Summit");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(QrCodeScannerHelper.TYPE.SPONSOR, next.getSerializableExtra("type"));
    }
}
