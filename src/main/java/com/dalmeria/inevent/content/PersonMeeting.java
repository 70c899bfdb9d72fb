/*
 * ORMLite row for one person's place in a meeting, with a status code. The JSON constructor takes
 * its key from the server and links the Meeting and Person rows already stored locally. Those rows
 * must be saved first for the links to be set.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class PersonMeeting extends AbstractModel {

    public static final String ID_FIELD_NAME = "personMeetingID";

    /**
     * The key comes from the JSON value meetingPersonID rather than a database sequence; -1 is the
     * default passed to parseInt.
     */
    @DatabaseField(generatedId = false, id = true)
    private int personMeetingID;

    @DatabaseField
    private int status;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Meeting meeting;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person guest;

    public PersonMeeting() {
        super();
    }

    public PersonMeeting(JSONObject object, Context context) {
        personMeetingID = parseInt(getWithEH(object, "meetingPersonID"), -1);
        status = parseInt(getWithEH(object, "status"), 0);

        int meetingID = parseInt(getWithEH(object, "meetingID"), -1);
        int personID = parseInt(getWithEH(object, "personID"), -1);

        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            Dao<Meeting, Integer> meetingDao = dh.getMeetingDao();
            Dao<Person, Integer> personDao = dh.getPersonDao();

            // queryForId returns null when no row has that id, so meeting or guest may be null. A
            // SQLException is ignored and also leaves them null.
            this.meeting = meetingDao.queryForId(meetingID);
            this.guest = personDao.queryForId(personID);
        } catch (SQLException ignored) { }
    }

    public int getPersonMeetingID() {
        return personMeetingID;
    }

    public void setPersonMeetingID(int personMeetingID) {
        this.personMeetingID = personMeetingID;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public Person getGuest() {
        return guest;
    }

    public void setGuest(Person guest) {
        this.guest = guest;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
