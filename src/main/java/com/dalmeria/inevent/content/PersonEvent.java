/*
 * ORMLite join row linking a person to an event, with a present flag; saveToBD upserts it.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonEvent {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String EVENT_ID_FIELD_NAME = "event_id";

    /**
     * The database generates this id. A new object has id 0, so createOrUpdate inserts a fresh
     * row; only an object read back with its id is updated in place.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * These foreign fields have no auto refresh, so a queried row fills in only the ids of person
     * and event.
     */
    @DatabaseField(foreign = true)
    private Person person;

    @DatabaseField(foreign = true)
    private Event event;

    @DatabaseField
    private boolean present;

    public PersonEvent() {}

    public PersonEvent(Person person, Event event) {
        this.person = person;
        this.event = event;
    }

    public void saveToBD(Context context) {
        DatabaseHelper dh = ContentHelper.getDbHelper(context);
        try {
            dh.getPersonEventDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
