/*
 * Persisted record of one gamification task in an event: name, description, points, timestamps,
 * and whether it has been done and confirmed. It is built empty or from a Gson object whose fields
 * arrive as text and are parsed into numbers and flags. Equality and hashing use only the two IDs.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

public class GamificationTask extends AbstractModel {

    /**
     * JSON key for the owning event's ID, read in the JSON constructor.
     */
    public static final String EVENT_ID_FIELD = "eventID";

    /**
     * Primary key of the task row.
     */
    @DatabaseField(id = true)
    private Integer gamificationID;

    @DatabaseField
    private Integer eventID;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField
    private Integer points;

    @DatabaseField
    private Long date;

    @DatabaseField
    private boolean done;

    @DatabaseField
    private boolean confirmed;

    @DatabaseField
    private Long dateDone;

    @DatabaseField
    private Long dateConfirmed;

    public GamificationTask() {
    }

    /**
     * There is no fallback for any field. A missing or non-numeric ID, points, date, done or
     * confirmed value makes the parse throw NumberFormatException, and construction fails.
     */
    public GamificationTask(JsonObject jsonObject) {
        setGamificationID(Integer.parseInt(getWithEH(jsonObject, "gamificationID")));
        setEventID(Integer.parseInt(getWithEH(jsonObject, EVENT_ID_FIELD)));
        setName(getWithEH(jsonObject, "name"));
        setDescription(getWithEH(jsonObject, "description"));
        setPoints(Integer.parseInt(getWithEH(jsonObject, "points")));
        setDate(Long.parseLong(getWithEH(jsonObject, "date")));
        // The done and confirmed flags arrive as numbers. Only 1 gives true; 0, 2 or any other
        // integer gives false.
        setDone(Integer.parseInt(getWithEH(jsonObject, "done")) == 1);
        setConfirmed(Integer.parseInt(getWithEH(jsonObject, "confirmed")) == 1);
        // dateDone and dateConfirmed are parsed the same way as date, so a task not yet done still
        // needs numeric text in these fields.
        setDateDone(Long.parseLong(getWithEH(jsonObject, "dateDone")));
        setDateConfirmed(Long.parseLong(getWithEH(jsonObject, "dateConfirmed")));
    }

    public Integer getGamificationID() {
        return gamificationID;
    }

    public void setGamificationID(Integer gamificationID) {
        this.gamificationID = gamificationID;
    }

    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Long getDateDone() {
        return dateDone;
    }

    public void setDateDone(Long dateDone) {
        this.dateDone = dateDone;
    }

    public Long getDateConfirmed() {
        return dateConfirmed;
    }

    public void setDateConfirmed(Long dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    /**
     * Two tasks are equal when both gamificationID and eventID match, with null matching null.
     * Name, points, done state and dates are ignored, so a stale and a fresh copy of the same task
     * compare equal. The instanceof check also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GamificationTask)) return false;

        GamificationTask that = (GamificationTask) o;

        if (gamificationID != null ? !gamificationID.equals(that.gamificationID) : that.gamificationID != null) return false;
        return eventID != null ? eventID.equals(that.eventID) : that.eventID == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two IDs as equals, so equal tasks hash alike. For example,
        // gamificationID 5 and eventID 7 give 5 * 31 + 7 = 162; a null ID counts as 0.
        int result = gamificationID != null ? gamificationID.hashCode() : 0;
        result = 31 * result + (eventID != null ? eventID.hashCode() : 0);
        return result;
    }
}
