package com.dalmeria.inevent;

import static com.dalmeria.inevent.SessionTest.signIn;
import static com.dalmeria.inevent.SessionTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@Config(qualifiers = "h1000dp")
public class StartTest extends AppTest {

    /** A signed-in user starts on the company's events, ordered by their start. */
    @Test
    public void startSignedInListsTheCompanysEvents() throws Exception {
        signIn("ana@example.com", "ana123");
        Activity main = start(MainActivity.class, new Intent());
        waitFor("event list", () -> texts(main, R.id.textEventName).size() == 3);
        assertEquals(Arrays.asList("Product Forum Online", "Tech Summit", "Design Week"), texts(main, R.id.textEventName));
        assertFalse(main.isFinishing());
    }

    /** The company settings are loaded at the start, kept for the session and stored. */
    @Test
    public void startLoadsTheCompanySettings() throws Exception {
        Activity main = start(MainActivity.class, new Intent());
        waitFor("routing", () -> shadowOf(main).peekNextStartedActivity() != null);
        CompanyTool tool = GlobalContents.getCompanyTool(main);
        assertTrue(tool.isFeed());
        assertTrue(tool.isPhoto());
        CompanyTool stored = ContentHelper.getDbHelper(main).getCompanyToolDao().queryForId(1002);
        assertNotNull(stored);
        assertTrue(stored.isFeed());
        assertEquals(4, stored.getBottomBarTabs(null, null).size());
    }
}
