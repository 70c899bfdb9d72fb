package com.dalmeria.inevent;

import static com.dalmeria.inevent.PeopleSession.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Person;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

public class ChatTest extends AppTest {

    /** Pending requests are answered; an open chat routes incoming messages to itself through two statics. */
    /** The chat shows the conversation oldest first, each side in its place, and sends a message. */
    @Test
    public void chatShowsHistoryAndSends() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("personID", 3));
        await("history", () -> texts(chat.findViewById(R.id.listView), R.id.friendText).size() == 2);
        assertEquals("Carla Souza", chat.getSupportActionBar().getTitle());
        assertEquals(List.of("Hi Ana, shall we talk about the API workshop?", "Great, I booked a meeting slot for us."),
                texts(chat.findViewById(R.id.listView), R.id.friendText));
        assertEquals(List.of("Sure, see you at the coffee break."), texts(chat.findViewById(R.id.listView), R.id.meText));

        type(chat, R.id.messageText, "See you at 15:00.");
        click(chat, R.id.sendMessage);
        await("sent", () -> texts(chat.findViewById(R.id.listView), R.id.meText).size() == 2);
        chat.onRefresh();
        await("stored", () -> texts(chat.findViewById(R.id.listView), R.id.meText).contains("See you at 15:00."));
    }

    /** The chat shows the newest 20 messages, scrolling up loads the older ones, and all are marked read. */
    @Test
    public void scrollingUpLoadsOlderMessages() throws Exception {
        Person carla = new Person(call("person.signIn&companyID=1002&username=carla@example.com", "password=carla123"));
        for (int i = 1; i <= 22; i++)
            call("chat.create&eventID=1&personID=2&tokenID=" + carla.getTokenID(), "message=Note+" + i);
        Person bruno = signIn("staff@example.com", "staff123", 1);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("personID", 3));
        ListView list = (ListView) chat.findViewById(R.id.listView);
        await("newest page", () -> list.getCount() == 20);
        assertEquals("Note 22", ((Chat) list.getItemAtPosition(19)).getMessage());

        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) listener.get(list);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, 0, 8, list.getCount());
        await("older page", () -> list.getCount() == 22);
        assertEquals("Note 1", ((Chat) list.getItemAtPosition(0)).getMessage());
        await("all read", () -> unread(bruno) == 0);
    }

    /** How many messages the user has not read yet, as the backend counts them. */
    private static int unread(Person user) {
        try {
            return call("chat.find&eventID=1&tokenID=" + user.getTokenID(), null).get("unreadMessages").getAsInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An empty message is refused on the spot. */
    @Test
    public void emptyMessageIsNotSent() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("personID", 3));
        await("history", () -> texts(chat.findViewById(R.id.listView), R.id.meText).size() == 1);
        click(chat, R.id.sendMessage);
        assertNotNull(((EditText) chat.findViewById(R.id.messageText)).getError());
        assertEquals(1, texts(chat.findViewById(R.id.listView), R.id.meText).size());
    }

    /** Turning the phone keeps the conversation open with the same person. */
    @Test
    public void rotatedChatStaysWithThePerson() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("personID", 3)).setup();
        await("history", () -> texts(controller.get().findViewById(R.id.listView), R.id.friendText).size() == 2);
        controller.recreate();
        ChatActivity chat = controller.get();
        assertFalse(chat.isFinishing());
        await("title", () -> "Carla Souza".equals(String.valueOf(chat.getSupportActionBar().getTitle())));
    }

    /** A person the server does not know closes the chat. */
    @Test
    public void unknownPersonClosesTheChat() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("personID", 99));
        await("closed", chat::isFinishing);
    }
}
