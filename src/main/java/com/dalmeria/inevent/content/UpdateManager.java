/*
 * Throttles refreshes of named data models. Each (eventID, model) row holds the time of the last
 * allowed refresh. shouldUpdate reads or creates that row, says whether the interval has passed,
 * and moves the timestamp forward when it allows a refresh. reset deletes every row for the
 * current event, so the next call for each model of that event returns true again. All methods
 * share one lazily fetched static DAO.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

public class UpdateManager extends AbstractModel {

    public static final String ID_FIELD_NAME = "id";

    /**
     * generatedId means a new object keeps id 0 until its first save. After that, createOrUpdate
     * inserts it and assigns the key.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String model;
    @DatabaseField
    private long lastUpdate;

    public UpdateManager() {}

    public UpdateManager(int eventID, String model, long lastUpdate) {
        this.eventID = eventID;
        this.model = model;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Cached across calls and instances. If fetching it throws, it stays null and the next
     * getUpdateManagerDao call tries again.
     */
    private static Dao<UpdateManager, Integer> updateManagerDao = null;

    public static void reset(Context context) {
        getUpdateManagerDao(context);

        // Expects a current event. Unlike shouldUpdate, this has no eventID 0 fallback, so
        // company-feed rows are not deleted here.
        int eventID = GlobalContents.getGlobalContents(context).getCurrentEvent().getEventID();

        DeleteBuilder<UpdateManager, Integer> deleteBuilder = updateManagerDao.deleteBuilder();
        Where<UpdateManager, Integer> where = deleteBuilder.where();
        try {
            where.eq("eventID", eventID);
            deleteBuilder.setWhere(where);

            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static Dao<UpdateManager, Integer> getUpdateManagerDao(Context context) {
        if (updateManagerDao == null) {
            try {
                updateManagerDao = ContentHelper.getDbHelper(context).getUpdateManagerDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return updateManagerDao;
    }

    /*
    @return
        TRUE se deve fazer um novo update
        FALSE se não deve fazer um novo update
     */
    public static boolean shouldUpdate(String model, Context context, long interval) {
        // Starts as true, so a SQLException returns true and the refresh is allowed.
        boolean shouldUpdate = true;

        Date date = new Date();

        try {
            getUpdateManagerDao(context);

            // The company feed (MainActivity) runs with no current event; its rows use eventID 0.
            Event currentEvent = GlobalContents.getGlobalContents(context).getCurrentEvent();
            int eventID = currentEvent != null ? currentEvent.getEventID() : 0;

            QueryBuilder<UpdateManager, Integer> qb = updateManagerDao.queryBuilder();
            Where<UpdateManager, Integer> w = qb.where();
            w.eq("model", model).and().eq("eventID", eventID);

            UpdateManager updateManager = qb.queryForFirst();
            if (updateManager == null) {
                // Rows created here carry the current event's id, so reset(context) clears them
                // for that event.
                updateManager = new UpdateManager(eventID, model, date.getTime());
                updateManager.saveToBD(context);
            }

            // A row created just above has a gap of 0, so it takes the equality branch and the
            // first call for a model returns true. Example with the default interval of 600000 ms
            // and lastUpdate 1000000: at 1500000 the gap is 500000 and the result is false; at
            // 1700000 the gap is 700000, the result is true and lastUpdate becomes 1700000. A
            // clock that moved backwards gives a negative gap and false.
            if ((date.getTime() - updateManager.lastUpdate) > interval) {
                updateManager.lastUpdate = date.getTime();
                updateManager.saveToBD(context);
            } else if (date.getTime() == updateManager.lastUpdate) {
                updateManager.saveToBD(context);
            } else {
                shouldUpdate = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return shouldUpdate;
    }

    /**
     * Uses a 600000 ms interval.
     */
    public static boolean shouldUpdate(String model, Context context) {
        // Threshold por padrão para 10 minutos
        // 10 min * 60 segundos * 1000
        return shouldUpdate(model, context, (long) (10 * 60 * 1000));
    }

    /**
     * Inserts the row while id is 0, and updates it after that. Errors are printed, not thrown.
     */
    public void saveToBD(Context context) {
        getUpdateManagerDao(context);

        try {
            updateManagerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
