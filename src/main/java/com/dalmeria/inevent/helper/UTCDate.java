package com.dalmeria.inevent.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Shifts instants by time zone offsets so wall-clock values can be read in a UTC calendar.
 */
public class UTCDate {
	
	public static Calendar clean(Long pickerTimeStamp) {
       	Calendar calendar = Calendar.getInstance();
       	// Clearing the zone offset field before setting the instant does not alter the stored
       	// millisecond value.
       	calendar.clear(Calendar.ZONE_OFFSET);
		calendar.setTimeInMillis(pickerTimeStamp);
       	return calendar;
	}

	public static Calendar convert(Calendar calendar) {
		TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
        Calendar calendarUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The UTC offset is always zero, so this adds the default zone's offset, e.g. at UTC-3 it
        // subtracts 3 hours.
        calendarUTC.setTimeInMillis(
        		calendar.getTimeInMillis() +
        		timeZoneUTC.getOffset(calendar.getTimeInMillis()) +
        		TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
		// this is necessary so the time has changed to the current time when calling some methods that depends on the time for calculation
		calendarUTC.getTime();
    	return calendarUTC;
	}
	
	public static Calendar revert(Calendar calendar, TimeZone timeZone) {
        Calendar calendarUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Adds the target zone offset and removes the device offset, e.g. target UTC+1 and device
        // UTC-3 add 4 hours.
        calendarUTC.setTimeInMillis(
        		calendar.getTimeInMillis() +
        		timeZone.getOffset(calendar.getTimeInMillis()) -
        		TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
		// this is necessary so the time has changed to the current time when calling some methods that depends on the time for calculation
		calendarUTC.getTime();
    	return calendarUTC;
	}
	
	public static Calendar convert(Date date) {
		TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(date);
        Calendar calendarUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendarUTC.setTimeInMillis(
        		calendar.getTimeInMillis() +
        		timeZoneUTC.getOffset(calendar.getTimeInMillis()) +
        		TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
		// this is necessary so the time has changed to the current time when calling some methods that depends on the time for calculation
		calendarUTC.getTime();
    	return calendarUTC;
	}
	
	public static Calendar convert(long milli) {
		TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(milli);
        Calendar calendarUTC = new GregorianCalendar(timeZoneUTC);
        calendarUTC.setTimeInMillis(
        		calendar.getTimeInMillis() +
        		timeZoneUTC.getOffset(calendar.getTimeInMillis()) +
        		TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
		// this is necessary so the time has changed to the current time when calling some methods that depends on the time for calculation
		calendarUTC.getTime();
    	return calendarUTC;
	}
	
	/**
	 * A new formatter per call, fixed to UTC to match the calendars produced above.
	 */
	public static SimpleDateFormat format(String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat;
	}
}
