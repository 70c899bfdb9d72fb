package com.dalmeria.inevent;

import static com.dalmeria.inevent.SessionTest.signIn;
import static com.dalmeria.inevent.SessionTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.content.ContentHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@Config(qualifiers = "h1000dp")
public class EventListTest extends AppTest {

    /** The list is searched by name as the user types. */
    @Test
    public void searchEventsByName() throws Exception {
        Activity main = eventList();
        type(main, R.id.editText, "design");
        waitFor("search", () -> texts(main, R.id.textEventName).equals(Collections.singletonList("Design Week")));
    }

    /** The filter screen's choice (result 111) narrows the list to that date window. */
    @Test
    public void filterEventsOfToday() throws Exception {
        Activity main = eventList();
        click(main, R.id.item_filter);
        Activity filter = SignInTest.nextOf(main);
        assertEquals(EventListFilterActivity.class, filter.getClass());
        click(filter, R.id.radioToday);
        click(filter, R.id.buttonApply);

        ShadowActivity result = shadowOf(filter);
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filter.getIntent(), result.getResultCode(), result.getResultIntent());
        waitFor("filtered list", () -> texts(main, R.id.textEventName).equals(Collections.singletonList("Tech Summit")));
    }

    /** Choosing an event stores it for the session and opens its home. */
    @Test
    public void openAnEvent() throws Exception {
        Activity main = eventList();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        list.getChildAt(1).performClick();

        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Tech Summit", ContentHelper.getContentHelper(main).getCurrentEvent(main).getName());
        assertTrue(main.isFinishing());
    }

    private static Activity eventList() throws Exception {
        signIn("ana@example.com", "ana123");
        Activity main = start(MainActivity.class, new Intent());
        waitFor("event list", () -> texts(main, R.id.textEventName).size() == 3);
        return main;
    }
}
