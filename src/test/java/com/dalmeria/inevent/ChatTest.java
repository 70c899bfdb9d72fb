package com.dalmeria.inevent;

import static com.dalmeria.inevent.PeopleSession.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class ChatTest extends AppTest {

    @Before
    public void freshDatabase() throws Exception {
        forgetUpdateManagerDao();
    }

    /** P6: the chat shows the conversation oldest first, each side in its place, and sends a message. */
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

    /** P6: an empty message is refused on the spot. */
    @Test
    public void emptyMessageIsNotSent() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("personID", 3));
        await("history", () -> texts(chat.findViewById(R.id.listView), R.id.meText).size() == 1);
        click(chat, R.id.sendMessage);
        assertNotNull(((EditText) chat.findViewById(R.id.messageText)).getError());
        assertEquals(1, texts(chat.findViewById(R.id.listView), R.id.meText).size());
    }

    /** P6: a person the server does not know closes the chat. */
    @Test
    public void unknownPersonClosesTheChat() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("personID", 99));
        await("closed", chat::isFinishing);
    }
}
