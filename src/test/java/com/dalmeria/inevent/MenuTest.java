package com.dalmeria.inevent;

import static com.dalmeria.inevent.NavigationTest.enter;
import static com.dalmeria.inevent.NavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Tab;

import org.junit.Test;

public class MenuTest extends AppTest {

    /** The seeded company's fifth tab, "event", is the first row of the Menu tab. */
    private static EventActivity menu(String email, String password) throws Exception {
        EventActivity home = enter(email, password, "Tech Summit");
        home.bottomBar.getChildAt(home.bottomBar.getChildCount() - 1).performClick();
        idle(500);
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** H2: the menu's event row opens the event's information: name and place. */
    @Test
    public void eventInformationShowsTheEvent() throws Exception {
        EventActivity home = menu("ana@example.com", "ana123");
        ListView list = (ListView) home.findViewById(R.id.menuListView);
        assertEquals(Tab.Type.EVENT, ((Tab) list.getAdapter().getItem(0)).type);
        list.performItemClick(null, 0, 0);

        Activity info = follow(home);
        assertEquals(EventInformationActivity.class, info.getClass());
        assertEquals("Tech Summit", text(info, R.id.textEventName));
        assertEquals("Main Street 100, Springfield", text(info, R.id.textEventPlace));
    }

    /** H4: the company's links are listed in the menu; a tap opens the link in a browser. */
    @Test
    public void companyLinksOpenInTheBrowser() throws Exception {
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(site, browser);

        EventActivity home = menu("ana@example.com", "ana123");
        RecyclerView links = (RecyclerView) home.findViewById(R.id.recyclerLink);
        waitFor("links", () -> links.getChildCount() == 2);
        assertEquals("Company website", ((TextView) links.getChildAt(0).findViewById(R.id.stringLink)).getText().toString());
        links.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.example.com/", next.getDataString());
    }

    /** H6: "My code" shows the user's QR code full screen. */
    @Test
    public void myCodeShowsTheQrCode() throws Exception {
        EventActivity home = menu("ana@example.com", "ana123");
        home.findViewById(R.id.actionMyCode).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("QR000001", next.getStringExtra("photoUrl"));
        assertTrue(next.getBooleanExtra("forQrCode", false));
    }
}
