/*
 * Keeps app state in one SharedPreferences file named after this package and opens the OrmLite
 * DatabaseHelper. It stores the signed-in Person and the current Event as their toString() text
 * and reads them back through new JSONObject. It also keeps per-event password flags and try
 * counts, feature flags and free-form keys. A pending-synchronization list is held as a length
 * entry plus numbered slots .net.APISynchronizer.0, .1 and so on, which the insert, load, destroy
 * and destroy-all methods keep consistent. Keys begin with a dot, and the user, event and
 * key-store entries add a class name.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentHelper {
    /**
     * Obtained from OpenHelperManager in the constructor; each new ContentHelper makes its own
     * getHelper call.
     */
    private DatabaseHelper dbHelper;

    private ContentHelper(Context context) {
        dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    /**
     * Each call builds a fresh ContentHelper; no instance is cached.
     */
    public static ContentHelper getContentHelper(Context context) {
        return new ContentHelper(context);
    }

    /**
     * Builds a ContentHelper only to return its DatabaseHelper.
     */
    public static DatabaseHelper getDbHelper(Context context) {
        return new ContentHelper(context).dbHelper;
    }

    //<editor-fold desc="getters and setters">

    public void insertAuthenticatedUser(Person user, Context context) {
        // The old entry is removed and committed before the new one is written; commit writes
        // synchronously, so both steps are finished when the method goes on.
        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .remove("." + Person.class.getName() + ".current")
                .commit();

        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .putString("." + Person.class.getName() + ".current", user.toString())
                .commit();

        // Besides the stored text, the user becomes the in-memory GlobalContents.authenticatedUser
        // and is written to the database through saveToBD.
        GlobalContents.authenticatedUser = user;
        user.saveToBD(context);
    }

    /**
     * Returns null when no user is stored or when the stored text fails to parse as JSON; the
     * parse error is only printed.
     */
    public Person getAuthenticatedUser(Context context) {
        String toBeAPerson = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString("." + Person.class.getName() + ".current", null);
        Person user = null;

        if (toBeAPerson != null) {
            try {
                user = new Person(new JSONObject(toBeAPerson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    public static void setIgnoreBluetooth(Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // unlike the commit calls used elsewhere in this class.
        context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putBoolean(".bluetooth.ignore", true).apply();
    }

    public static boolean isIgnoreBluetooth(Context context) {
        return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getBoolean(".bluetooth.ignore", false);
    }

    /**
     * Stored as true here and as false by destroyCheckInController; isCheckInController reads
     * false when neither has run.
     */
    public static void setCheckInController(Context context) {
        context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putBoolean(".checkincontroller", true).apply();
    }

    public static void destroyCheckInController(Context context) {
        context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putBoolean(".checkincontroller", false).apply();
    }

    public static boolean isCheckInController(Context context) {
        return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getBoolean(".checkincontroller", false);
    }

    /**
     * Removes only the stored user text; GlobalContents.authenticatedUser and the database row
     * written by insertAuthenticatedUser are left as they are.
     */
    public void destroyAuthenticatedUser(Context context) {
        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .remove("." + Person.class.getName() + ".current")
                .apply();
    }

    /**
     * Password state is keyed per event ID: event 42, for example, uses keys ending in
     * .42.password and .42.tries, so events never share a flag or a counter.
     */
    public void setHasGivenCorrectPassword(Context context, Event event) {
        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .putBoolean("." + Event.class.getName() + "." + event.getEventID() + ".password", true)
                .commit();
    }

    /**
     * Stores any string under a key the caller chooses, inside the Event keys namespace; getKey
     * returns null for a key that was never set.
     */
    public static void setKey(Context context, String key, String lastRequest) {
        context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0)
                .edit()
                .putString("." + Event.class.getName() + ".keys." + key, lastRequest)
                .commit();
    }

    public static String getKey(Context context, String key) {
        return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getString("." + Event.class.getName() + ".keys." + key, null);
    }

    public void setTriesForPassword(Context context, Event event, int tries) {
        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .putInt("." + Event.class.getName() + "." + event.getEventID() + ".tries", tries)
                .commit();
    }

    /**
     * Returns 0 for an event whose count has never been saved.
     */
    public int getTriesForPassword(Context context, Event event) {
        return context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .getInt("." + Event.class.getName() + "." + event.getEventID() + ".tries", 0);
    }

    public boolean hasGivenCorrectPassword(Context context, Event event) {
        return context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .getBoolean("." + Event.class.getName() + "." + event.getEventID() + ".password", false);
    }

    /**
     * Returns null when no event is stored or when the stored text fails to parse; the parse error
     * is only printed.
     */
    public Event getCurrentEvent(Context context) {
        String toBeAnEvent = context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .getString("." + Event.class.getName() + ".current", null);
        Event currentEvent = null;

        if (toBeAnEvent != null) {
            try {
                currentEvent = new Event(new JSONObject(toBeAnEvent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return currentEvent;
    }

    /**
     * Only the preference entry changes; GlobalContents.currentEvent is not set here, though
     * destroyCurrentEvent does clear it.
     */
    public void insertCurrentEvent(Event currentEvent, Context context) {
        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .remove("." + Event.class.getName() + ".current")
                .commit();

        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .putString("." + Event.class.getName() + ".current", currentEvent.toString())
                .commit();
    }

    public void destroyCurrentEvent(Context context) {
        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .remove("." + Event.class.getName() + ".current")
                .commit();

        GlobalContents.currentEvent = null;
    }
    //</editor-fold>

    //<editor-fold desc="Synchronize functions">
    public Integer insertObjectToSynchronize(String object, Context context) {
        // Appends object at the slot equal to the current length and returns that index. Example:
        // with length "2", the length becomes "3", the object goes to .net.APISynchronizer.2, and
        // 2 is returned. The length is kept as a string, and a missing entry counts as 0.
        String vetLenght = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);

        if (vetLenght == null)
            vetLenght = "0";

        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .putString(".net.APISynchronizer.length", String.valueOf(Integer.parseInt(vetLenght) + 1))
                .commit();

        context.getSharedPreferences(getClass().getPackage().getName(), 0)
                .edit()
                .putString(".net.APISynchronizer." + vetLenght, object)
                .commit();

        Log.d("APISync.insert", "Size: " + (Integer.parseInt(vetLenght) + 1) + ", Obj: " + object);
        return Integer.parseInt(vetLenght);
    }

    /**
     * Returns the stored length, or 0 when no length key exists.
     */
    public Integer countObjectToSynchronize(Context context) {
        String vetLenght = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
        Integer count = 0;

        if (vetLenght == null)
            count = 0;
        else {
            Log.d("APISync.count", "Size: " + Integer.parseInt(vetLenght));
            count = Integer.parseInt(vetLenght);
        }

        return count;
    }

    /**
     * Returns null when no length is stored, when the length is "0", or when i is not below the
     * length; otherwise it returns the string in slot i, itself null if that slot is absent.
     */
    public String loadObjectToSynchronize(Integer i, Context context) {
        String vetLenght = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
        String object = null;

        if (vetLenght != null && !vetLenght.equals("0")) {
            if (i < Integer.parseInt(vetLenght)) {
                object = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer." + i, null);
                Log.d("APISync.load", "Size: " + (Integer.parseInt(vetLenght) + 1) + ", Object: " + object);
            }
        }

        return object;
    }

    /**
     * Lowers the length and moves each higher slot down by one, keeping their order.
     */
    public void destroyObjectToSynchronize(Integer i, Context context) {
        // Example with length 3 and i = 0: the length becomes 2, slot 0 takes slot 1, slot 1 takes
        // slot 2, and slot 2 is removed. Later entries move down by one, so an index returned
        // earlier by insertObjectToSynchronize stops pointing at the same object once a lower slot
        // is destroyed.
        String vetLenght = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);

        if (vetLenght != null && !vetLenght.equals("0")) {
            if (i < Integer.parseInt(vetLenght)) {
                context.getSharedPreferences(getClass().getPackage().getName(), 0)
                        .edit()
                        .putString(".net.APISynchronizer.length", String.valueOf(Integer.parseInt(vetLenght) - 1))
                        .commit();

                // The bound uses the old length, read before the update. Ascending j reads slot
                // j+1 before the next step overwrites it, so no value is lost during the shift.
                for (int j = i; j < Integer.parseInt(vetLenght) - 1; j++) {
                    context.getSharedPreferences(getClass().getPackage().getName(), 0)
                            .edit()
                            .putString(".net.APISynchronizer." + j, context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer." + (j + 1), null))
                            .commit();
                }

                // After the shift, the old last slot duplicates the one below it, so it is
                // removed.
                context.getSharedPreferences(getClass().getPackage().getName(), 0)
                        .edit()
                        .remove(".net.APISynchronizer." + (Integer.parseInt(vetLenght) - 1))
                        .commit();

                Log.d("APISync.destroy", "Size: " + Integer.parseInt(vetLenght));
            }
        }
    }

    /**
     * Removes every slot below the stored length, then sets the length to "0" instead of deleting
     * it; countObjectToSynchronize reports 0 either way. Nothing happens when the length is
     * missing or already "0".
     */
    public void destroyAllObjectToSynchronize(Context context) {
        String vetLenght = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
        int size;

        if (vetLenght != null && !vetLenght.equals("0")) {
            size = Integer.parseInt(vetLenght);

            for (int i = 0; i < size; i++) {
                context.getSharedPreferences(getClass().getPackage().getName(), 0)
                        .edit()
                        .remove(".net.APISynchronizer." + i)
                        .commit();
            }

            context.getSharedPreferences(getClass().getPackage().getName(), 0)
                    .edit()
                    .putString(".net.APISynchronizer.length", "0")
                    .commit();
        }
    }
    //</editor-fold>
}
