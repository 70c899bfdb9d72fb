/*
 * Builds a calendar in the device's default time zone whose year, month, day, hour and minute
 * fields are copied from the given calendar, so the clock reading stays the same while the zone
 * changes.
 */
package com.dalmeria.inevent.helper;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHelper {

    public static Calendar convertTimezone(Calendar toConvert) {
        // Seconds and milliseconds are not copied and keep the current time's values from
        // getInstance, so two results for the same input can differ below the minute.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.YEAR, toConvert.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, toConvert.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, toConvert.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, toConvert.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, toConvert.get(Calendar.MINUTE));
        return calendar;
    }


}
