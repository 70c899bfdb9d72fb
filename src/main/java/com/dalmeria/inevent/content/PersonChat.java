/*
 * ORMLite row pairing one person with the latest chat with them in an event, plus that chat's
 * date.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonChat {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String CHAT_ID_FIELD_NAME = "chat_id";
    public static final String EVENT_ID_FIELD_NAME = "event_id";

    /**
     * Set to the person's id rather than generated, so there is one row per person. Saving a newer
     * chat with the same person overwrites the old row.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * foreignAutoRefresh makes ORMLite load the full Person and Chat on query. event has no such
     * flag, so only its id is filled in.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Chat lastChat;

    @DatabaseField(foreign = true)
    private Event event;

    @DatabaseField
    private long date;

    public PersonChat() {}

    /**
     * person must not be null, since its id becomes the key. A null lastChat is allowed and gives
     * date 0.
     */
    public PersonChat(Person person, Chat lastChat, Event event) {
        this.id = person.getPersonID();
        this.person = person;
        this.lastChat = lastChat;
        this.event = event;
        if (this.lastChat != null)
            this.date = lastChat.getDate();
        else
            this.date = 0;
    }

    public void saveToBD(Context context) {
        DatabaseHelper dh = ContentHelper.getDbHelper(context);
        try {
            dh.getPersonChatDao().createOrUpdate(this);
        } catch (SQLException e) {
            // A failed write is printed and swallowed, so the caller is not told.
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Chat getLastChat() {
        return lastChat;
    }

    public void setLastChat(Chat lastChat) {
        this.lastChat = lastChat;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
