/*
 * Lazily created single instance holding a mutable inSchedule flag that starts false and is shared
 * by every caller of getHelper.
 */
package com.dalmeria.inevent.helper;

public class EventActivityHelper {

    public boolean inSchedule = false;
    private static EventActivityHelper helper = null;


    private EventActivityHelper() {}


    public static EventActivityHelper getHelper() {
        if (helper == null){
            helper = new EventActivityHelper();
        }
        return helper;
    }



}
