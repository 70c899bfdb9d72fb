package com.dalmeria.inevent;

import static com.dalmeria.inevent.SessionTest.enter;
import static com.dalmeria.inevent.SessionTest.signIn;
import static com.dalmeria.inevent.SessionTest.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

public class EventHomeTest extends AppTest {

    /** The start goes back into the stored event, whose home shows the company's first four tabs and the menu. */
    @Test
    public void eventHomeShowsTheCompanysTabs() throws Exception {
        signIn("ana@example.com", "ana123");
        enter(1);
        Activity main = start(MainActivity.class, new Intent());
        Activity[] home = new Activity[1];
        waitFor("event home", () -> (home[0] = SignInTest.nextOf(main)) != null);
        assertEquals(EventActivity.class, home[0].getClass());
        assertEquals(Arrays.asList("Feed", "Schedule", "People", "Notifications", "Menu"),
                texts(home[0].findViewById(R.id.bottomBar), 0));
    }
}
