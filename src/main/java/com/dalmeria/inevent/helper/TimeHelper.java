/*
 * Turns a past date into a localized phrase such as "3 hours", measured against the current time
 * in the default time zone, showing only the largest nonzero unit and choosing the singular or
 * plural string resource.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeHelper {
	public static String fromNow(Date date, Context context) {
		String rest = "";
		try {
			Calendar calDate = new GregorianCalendar(TimeZone.getDefault());
			calDate.setTime(date);
			
			Calendar calNow = new GregorianCalendar(TimeZone.getDefault());

			// time difference in miliseconds
			long diff = calNow.getTimeInMillis() - calDate.getTimeInMillis();
			// break difference in different unities
			long diffMinutes = (diff / 1000) / 60;
			long diffHours = ((diff / 1000) / 60) / 60;
			long diffDays = (((diff / 1000) / 60) / 60) / 24;
			// Totals become remainders. For 2 h 59 min ago, minutes 179, hours 2 and days 0 become
			// minutes 59, hours 2 and days 0.
			diffMinutes -= diffHours * 60;
			diffHours -= diffDays * 24;
			// 59 minutes rounds up to a full hour, and 23 hours to a full day, so 2 h 59 min ago
			// is shown as 3 hours.
			if (diffMinutes + 1 == 60) {
				diffMinutes = 0;
				diffHours++;
			}
			if (diffHours + 1 >= 24) {
				diffHours = 0;
				diffDays++;
			}
			// A future date gives zero or negative parts, because Java division truncates toward
			// zero, so no branch matches and the result stays empty. Any exception also returns
			// the empty string.
			if (diffDays > 0) {
				rest = String.format((diffDays == 1) ? context.getString(R.string.formatted_day) : context.getString(R.string.formatted_days), diffDays);
			} else if (diffHours > 0) {
				rest = String.format((diffHours == 1) ? context.getString(R.string.formatted_hour) : context.getString(R.string.formatted_hours), diffHours);
			} else if (diffMinutes >= 0) {
				// Less than a minute ago shows the plural minutes phrase with 0.
				rest = String.format((diffMinutes == 1) ? context.getString(R.string.formatted_minute) : context.getString(R.string.formatted_minutes), diffMinutes);
			}
		} catch (Exception e) {
		}

		return rest;
	}
}
