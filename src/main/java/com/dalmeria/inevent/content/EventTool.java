/*
 * Stores one persisted duration setting (week, month or year) per event, keyed by event ID, in the
 * local database. Instances are built from an org.json or Gson object, or directly from an ID. The
 * static refresh method sends a GET request with action event.tool.get for one event ID and hands
 * the answer to the DefAPI's own receiver. The onEventToolSave subscriber receives a save event on
 * an EventBus background thread and stores the response body with createOrUpdate.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EventTool extends AbstractModel {
    public enum Duration {
        week, month, year
    }

    public static final String ID_FIELD_NAME = "eventID";

    public static final String TAG = "EventTool";

    /**
     * Primary key, so createOrUpdate replaces any earlier row for the same event rather than
     * adding a second one.
     */
    @DatabaseField(id = true)
    private int eventID;

    @DatabaseField
    private Duration duration;

    public EventTool(JSONObject jsonObject) {
        // Integer.parseInt throws NumberFormatException if the value is not a plain integer, so a
        // malformed payload aborts construction.
        setEventID(Integer.parseInt(getWithEH(jsonObject, ID_FIELD_NAME)));
        // Goes through setDuration(String), so an unrecognised duration text falls back to week.
        setDuration(getWithEH(jsonObject, "duration"));
    }

    public EventTool(JsonObject jsonObject) {
        setEventID(Integer.parseInt(getWithEH(jsonObject, ID_FIELD_NAME)));
        setDuration(getWithEH(jsonObject, "duration"));
    }

    /**
     * The eventID argument is stored as the primary key; duration is set to week only when
     * the flag is true, otherwise it stays null.
     */
    public EventTool(int eventID, boolean fullTestBecauseItIsGonnaBeSQueer) {
        this.eventID = eventID;
        if (fullTestBecauseItIsGonnaBeSQueer) {
            this.duration = Duration.week;
        }
    }

    public EventTool() {}

    /**
     * Runs on an EventBus worker thread because of ThreadMode.ASYNC, and only fires while this
     * object is registered with the bus. The save is skipped when there is no context or the
     * response has no body.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventToolSave(EventService.EventToolSaveEvent e) {
        Log.d(TAG, "onEventToolSave triggered!");

        if (e.context != null && e.response.body() != null)
            e.response.body().saveToBD(e.context);
    }

    /**
     * Only builds and sends the request, with request id 0. Nothing is saved here; the reply goes
     * to whatever defAPI.getDelegateReceiver() returns.
     */
    public static void refresh(int eventID, DefAPI defAPI) {
        HttpClientHelper clientHelper = new HttpClientHelper("inevent.us");
        clientHelper.addParamForGet("action", "event.tool.get");
        clientHelper.addParamForGet(ID_FIELD_NAME, String.valueOf(eventID));
        defAPI.newRequest(clientHelper, 0, defAPI.getDelegateReceiver());
    }

    public void saveToBD(Context context) {
        try {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
            Dao<EventTool, Integer> eventToolDao = dbHelper.getEventToolDao();
            // Inserts or updates by eventID. An SQLException is only printed, so a failed save
            // gives the caller no sign of failure.
            eventToolDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setDuration(String duration) {
        // Matching is exact and case-sensitive: "month" gives month, while "Month" or "weekly"
        // gives week. A null string makes the switch throw NullPointerException.
        switch (duration) {
            case "week":
                this.duration = Duration.week;
                break;
            case "month":
                this.duration = Duration.month;
                break;
            case "year":
                this.duration = Duration.year;
                break;
            default:
                this.duration = Duration.week;
        }
    }
}
